package com.evrofen.lib.datetimepicker.date;

/**
 * Holds the day type of the date picker.
 */
public class MonthAdapter {

	/**
	 * One calendar day.
	 */
	public static class CalendarDay {
	}
}
