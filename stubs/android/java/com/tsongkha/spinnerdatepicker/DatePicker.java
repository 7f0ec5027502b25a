// Stand-in for SpinnerDatePicker's DatePicker (com.tsongkha.spinnerdatepicker): the framework
// DatePicker built in spinner mode (day, month and year spinners, no calendar view).
package com.tsongkha.spinnerdatepicker;

import android.content.Context;

public class DatePicker extends android.widget.DatePicker {

    // No style: the framework then builds its spinner layout (calendar mode comes only from a
    // style's datePickerMode).
    DatePicker(Context context) {
        super(context, null, 0, 0);
        setCalendarViewShown(false);
        setSpinnersShown(true);
    }
}
