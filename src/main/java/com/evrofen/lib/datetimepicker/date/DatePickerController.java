/*
 * Callbacks through which date picker views report year and day picks, register date-change
 * listeners, and read the selected day, year bounds and first day of week.
 */
package com.evrofen.lib.datetimepicker.date;

public interface DatePickerController {
    void onYearSelected(int year);
    void onDayOfMonthSelected(int year, int month, int day);
    void registerOnDateChangedListener(DatePickerDialog.OnDateChangedListener listener);
    void unregisterOnDateChangedListener(DatePickerDialog.OnDateChangedListener listener);
    MonthAdapter.CalendarDay getSelectedDay();
    int getMinYear();
    int getMaxYear();
    int getFirstDayOfWeek();
}
