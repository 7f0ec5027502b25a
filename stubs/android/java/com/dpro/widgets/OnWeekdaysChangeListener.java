// Stand-in for WeekdaysPicker's OnWeekdaysChangeListener (com.dpro.widgets): told when the user
// taps a day, with the tapped day and all selected days (java.util.Calendar constants).
package com.dpro.widgets;

import android.view.View;

import java.util.List;

public interface OnWeekdaysChangeListener {

    void onChange(View view, int clickedDayOfWeek, List<Integer> selectedDays);
}
