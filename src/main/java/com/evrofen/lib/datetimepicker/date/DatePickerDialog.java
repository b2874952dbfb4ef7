package com.evrofen.lib.datetimepicker.date;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.FragmentManager;
import android.content.DialogInterface;
import android.os.Bundle;
import android.widget.DatePicker;

import java.util.Calendar;
import java.util.HashSet;

/**
 * Date picker shown as a dialog fragment: the framework DatePicker with OK and Cancel. OK hands
 * the picked date to the OnDateSetListener; Cancel only closes. month is 0-based throughout,
 * like Calendar.MONTH. One instance may be kept and shown again after initialize.
 */
public class DatePickerDialog extends DialogFragment implements DatePickerController {

	/**
	 * Receives the date picked with OK.
	 */
	public interface OnDateSetListener {
		void onDateSet(DatePickerDialog dialog, int year, int monthOfYear, int dayOfMonth);
	}

	/**
	 * Told whenever the selected date changes while the dialog is open.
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
	private final HashSet<OnDateChangedListener> mListeners = new HashSet<OnDateChangedListener>();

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

		mDatePicker.init(mYear, mMonth, mDay, new DatePicker.OnDateChangedListener() {
			@Override
			public void onDateChanged(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
				mYear = year;
				mMonth = monthOfYear;
				mDay = dayOfMonth;
				notifyDateChanged();
			}
		});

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

	// ---------------------------------------------------------------------------------------
	// DatePickerController
	// ---------------------------------------------------------------------------------------

	/**
	 * Moves the selection to year, keeping month and day (the day is cut to the month's length).
	 */
	@Override
	public void onYearSelected(int year) {
		Calendar cal = Calendar.getInstance();
		cal.clear();
		cal.set(year, mMonth, 1);
		int maxDay = cal.getActualMaximum(Calendar.DAY_OF_MONTH);
		select(year, mMonth, Math.min(mDay, maxDay));
	}

	@Override
	public void onDayOfMonthSelected(int year, int month, int day) {
		select(year, month, day);
	}

	@Override
	public void registerOnDateChangedListener(OnDateChangedListener listener) {
		mListeners.add(listener);
	}

	@Override
	public void unregisterOnDateChangedListener(OnDateChangedListener listener) {
		mListeners.remove(listener);
	}

	@Override
	public MonthAdapter.CalendarDay getSelectedDay() {
		return new MonthAdapter.CalendarDay(mYear, mMonth, mDay);
	}

	@Override
	public int getMinYear() {
		return mMinYear;
	}

	@Override
	public int getMaxYear() {
		return mMaxYear;
	}

	/**
	 * The first day of the week of the default locale (Calendar.SUNDAY, Calendar.MONDAY, ...).
	 */
	@Override
	public int getFirstDayOfWeek() {
		return Calendar.getInstance().getFirstDayOfWeek();
	}

	/**
	 * Selects the date; an open picker is moved to it and reports the change itself.
	 */
	private void select(int year, int month, int day) {
		mYear = year;
		mMonth = month;
		mDay = day;
		if (mDatePicker != null && getDialog() != null && getDialog().isShowing()) {
			mDatePicker.updateDate(year, month, day);
		} else {
			notifyDateChanged();
		}
	}

	private void notifyDateChanged() {
		for (OnDateChangedListener listener : mListeners) {
			listener.onDateChanged();
		}
	}
}
