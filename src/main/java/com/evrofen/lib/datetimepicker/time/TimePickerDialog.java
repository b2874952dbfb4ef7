package com.evrofen.lib.datetimepicker.time;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.FragmentManager;
import android.content.DialogInterface;
import android.os.Bundle;
import android.widget.TimePicker;

/**
 * Time picker shown as a dialog fragment: the framework TimePicker, inside a RadialPickerLayout,
 * with OK and Cancel. OK hands the picked time (hourOfDay 0-23) to the OnTimeSetListener; Cancel
 * only closes. One instance may be kept and shown again after setStartTime.
 */
public class TimePickerDialog extends DialogFragment {

	/**
	 * Receives the time picked with OK.
	 */
	public interface OnTimeSetListener {
		void onTimeSet(RadialPickerLayout view, int hourOfDay, int minute);
	}

	private static final String KEY_HOUR_OF_DAY = "hour_of_day";
	private static final String KEY_MINUTE = "minute";
	private static final String KEY_IS_24_HOUR_VIEW = "is_24_hour_view";

	private OnTimeSetListener mCallback;
	private int mHourOfDay;
	private int mMinute;
	private boolean mIs24HourMode;

	private RadialPickerLayout mLayout;
	private TimePicker mTimePicker;

	/**
	 * Used by the framework when it recreates the fragment; use newInstance instead.
	 */
	public TimePickerDialog() {
	}

	public static TimePickerDialog newInstance(OnTimeSetListener callback, int hourOfDay, int minute, boolean is24HourMode) {
		TimePickerDialog dialog = new TimePickerDialog();
		dialog.mCallback = callback;
		dialog.mHourOfDay = hourOfDay;
		dialog.mMinute = minute;
		dialog.mIs24HourMode = is24HourMode;
		return dialog;
	}

	/**
	 * Sets the time the picker opens with next time.
	 */
	public void setStartTime(int hourOfDay, int minute) {
		mHourOfDay = hourOfDay;
		mMinute = minute;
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
			mHourOfDay = savedInstanceState.getInt(KEY_HOUR_OF_DAY);
			mMinute = savedInstanceState.getInt(KEY_MINUTE);
			mIs24HourMode = savedInstanceState.getBoolean(KEY_IS_24_HOUR_VIEW);
		}
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		mLayout = new RadialPickerLayout(getActivity());
		mTimePicker = new TimePicker(getActivity());
		mTimePicker.setIs24HourView(mIs24HourMode);
		mTimePicker.setCurrentHour(mHourOfDay);
		mTimePicker.setCurrentMinute(mMinute);
		mLayout.addView(mTimePicker);

		return new AlertDialog.Builder(getActivity())
				.setView(mLayout)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Commits a value still being typed into the picker's text field.
						mTimePicker.clearFocus();
						mHourOfDay = mTimePicker.getCurrentHour();
						mMinute = mTimePicker.getCurrentMinute();
						if (mCallback != null) {
							mCallback.onTimeSet(mLayout, mHourOfDay, mMinute);
						}
					}
				})
				.setNegativeButton(android.R.string.cancel, null)
				.create();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (mTimePicker != null) {
			mHourOfDay = mTimePicker.getCurrentHour();
			mMinute = mTimePicker.getCurrentMinute();
		}
		outState.putInt(KEY_HOUR_OF_DAY, mHourOfDay);
		outState.putInt(KEY_MINUTE, mMinute);
		outState.putBoolean(KEY_IS_24_HOUR_VIEW, mIs24HourMode);
	}
}
