// Stand-in for SpinnerDatePicker's DatePickerDialog (com.tsongkha.spinnerdatepicker): an alert
// dialog holding a spinner DatePicker kept between the min and max dates; OK reports the picked
// date (month 0-based) to the OnDateSetListener. The title, if shown, follows the picked date.
package com.tsongkha.spinnerdatepicker;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

import java.text.DateFormat;
import java.util.Calendar;

public class DatePickerDialog extends AlertDialog {

    public interface OnDateSetListener {
        void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth);
    }

    private final DatePicker datePicker;
    private final boolean showTitle;

    DatePickerDialog(Context context, Context spinnerContext, final OnDateSetListener callback,
                     boolean showTitle, boolean showDaySpinner,
                     Calendar defaultDate, Calendar minDate, Calendar maxDate) {
        super(context);
        this.showTitle = showTitle;
        datePicker = new DatePicker(spinnerContext);
        if (minDate != null) {
            datePicker.setMinDate(minDate.getTimeInMillis());
        }
        if (maxDate != null) {
            datePicker.setMaxDate(maxDate.getTimeInMillis());
        }
        if (!showDaySpinner) {
            View day = datePicker.findViewById(
                    context.getResources().getIdentifier("day", "id", "android"));
            if (day != null) {
                day.setVisibility(View.GONE);
            }
        }
        datePicker.init(defaultDate.get(Calendar.YEAR), defaultDate.get(Calendar.MONTH),
                defaultDate.get(Calendar.DAY_OF_MONTH), new android.widget.DatePicker.OnDateChangedListener() {
                    @Override
                    public void onDateChanged(android.widget.DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                        updateTitle();
                    }
                });
        setView(datePicker);
        setButton(BUTTON_POSITIVE, context.getString(android.R.string.ok), new OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Commits a value typed into a spinner before it is read.
                datePicker.clearFocus();
                callback.onDateSet(datePicker, datePicker.getYear(), datePicker.getMonth(),
                        datePicker.getDayOfMonth());
            }
        });
        setButton(BUTTON_NEGATIVE, context.getString(android.R.string.cancel), (OnClickListener) null);
        updateTitle();
    }

    private void updateTitle() {
        if (showTitle) {
            Calendar date = Calendar.getInstance();
            date.clear();
            date.set(datePicker.getYear(), datePicker.getMonth(), datePicker.getDayOfMonth());
            setTitle(DateFormat.getDateInstance(DateFormat.LONG).format(date.getTime()));
        }
    }
}
