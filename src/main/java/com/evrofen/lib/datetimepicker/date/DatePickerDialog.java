package com.evrofen.lib.datetimepicker.date;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.FragmentManager;
import android.content.DialogInterface;
import android.os.Bundle;
import android.widget.DatePicker;

import java.util.Calendar;

/**
 * Date picker shown as a dialog fragment: the framework DatePicker with OK and Cancel. OK hands
 * the picked date to the OnDateSetListener; Cancel only closes. month is 0-based throughout,
 * like Calendar.MONTH. One instance may be kept and shown again after initialize.
 */
public class DatePickerDialog extends DialogFragment {

	/**
	 * Receives the date picked with OK.
	 */
	public interface OnDateSetListener {
		void onDateSet(DatePickerDialog dialog, int year, int monthOfYear, int dayOfMonth);
	}

	/**
	 * The date-change listener that DatePickerController names.
	 */
	public interface OnDateChangedListener {
		void onDateChanged();
	}

	private static final String KEY_YEAR = "year";
	private static final String KEY_MONTH = "month";
	private static final String KEY_DAY = "day";
	private static final String KEY_MIN_YEAR = "min_year";
	private static final String KEY_MAX_YEAR = "max_year";

	private static final int DEFAULT_START_YEAR = 1900;
	private static final int DEFAULT_END_YEAR = 2100;

	private OnDateSetListener mCallBack;

	private int mYear;
	private int mMonth;
	private int mDay;
	private int mMinYear = DEFAULT_START_YEAR;
	private int mMaxYear = DEFAULT_END_YEAR;

	private DatePicker mDatePicker;

	/**
	 * Used by the framework when it recreates the fragment; use newInstance instead.
	 */
	public DatePickerDialog() {
	}

	public static DatePickerDialog newInstance(OnDateSetListener callBack, int year, int monthOfYear, int dayOfMonth) {
		DatePickerDialog dialog = new DatePickerDialog();
		dialog.initialize(callBack, year, monthOfYear, dayOfMonth);
		return dialog;
	}

	/**
	 * Sets the listener and the date the picker opens with.
	 */
	public void initialize(OnDateSetListener callBack, int year, int monthOfYear, int dayOfMonth) {
		mCallBack = callBack;
		mYear = year;
		mMonth = monthOfYear;
		mDay = dayOfMonth;
	}

	/**
	 * Limits the picker to January 1 of startYear through December 31 of endYear. Takes effect
	 * the next time the dialog is shown.
	 */
	public void setYearRange(int startYear, int endYear) {
		mMinYear = startYear;
		mMaxYear = endYear;
	}

	/**
	 * Does nothing while this dialog is already added, so a second tap cannot add it twice.
	 */
	@Override
	public void show(FragmentManager manager, String tag) {
		if (isAdded()) {
			return;
		}
		super.show(manager, tag);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (savedInstanceState != null) {
			mYear = savedInstanceState.getInt(KEY_YEAR);
			mMonth = savedInstanceState.getInt(KEY_MONTH);
			mDay = savedInstanceState.getInt(KEY_DAY);
			mMinYear = savedInstanceState.getInt(KEY_MIN_YEAR);
			mMaxYear = savedInstanceState.getInt(KEY_MAX_YEAR);
		}
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		mDatePicker = new DatePicker(getActivity());

		Calendar cal = Calendar.getInstance();
		cal.clear();
		cal.set(mMinYear, Calendar.JANUARY, 1);
		mDatePicker.setMinDate(cal.getTimeInMillis());
		cal.set(mMaxYear, Calendar.DECEMBER, 31);
		mDatePicker.setMaxDate(cal.getTimeInMillis());

		mDatePicker.init(mYear, mMonth, mDay, null);

		return new AlertDialog.Builder(getActivity())
				.setView(mDatePicker)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Commits a value still being typed into the picker's text field.
						mDatePicker.clearFocus();
						mYear = mDatePicker.getYear();
						mMonth = mDatePicker.getMonth();
						mDay = mDatePicker.getDayOfMonth();
						if (mCallBack != null) {
							mCallBack.onDateSet(DatePickerDialog.this, mYear, mMonth, mDay);
						}
					}
				})
				.setNegativeButton(android.R.string.cancel, null)
				.create();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt(KEY_YEAR, mYear);
		outState.putInt(KEY_MONTH, mMonth);
		outState.putInt(KEY_DAY, mDay);
		outState.putInt(KEY_MIN_YEAR, mMinYear);
		outState.putInt(KEY_MAX_YEAR, mMaxYear);
	}
}
