package com.evrofen.lib.datetimepicker.time;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * The content view of TimePickerDialog, which holds its TimePicker. It is handed to
 * OnTimeSetListener as the view the time was picked in.
 */
public class RadialPickerLayout extends FrameLayout {

	public RadialPickerLayout(Context context) {
		super(context);
	}

	public RadialPickerLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
