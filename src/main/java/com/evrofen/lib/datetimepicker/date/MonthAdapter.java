package com.evrofen.lib.datetimepicker.date;

/**
 * Holds the day type of the date picker.
 */
public class MonthAdapter {

	/**
	 * One calendar day. month is 0-based like Calendar.MONTH.
	 */
	public static class CalendarDay {
		public int year;
		public int month;
		public int day;

		public CalendarDay(int year, int month, int day) {
			this.year = year;
			this.month = month;
			this.day = day;
		}
	}
}
