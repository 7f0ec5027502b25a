// Stand-in for WeekdaysPicker (com.dpro.widgets): a row of the seven days, Sunday first, that
// keeps the selected days as java.util.Calendar constants (SUNDAY=1 .. SATURDAY=7). A tap
// toggles a day and is reported to the OnWeekdaysChangeListener; setSelectedDays reports
// nothing and ignores values that are no weekday.
package com.dpro.widgets;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.text.DateFormatSymbols;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class WeekdaysPicker extends LinearLayout {

    private final TextView[] dayViews = new TextView[7];
    private final boolean[] selected = new boolean[7];
    private final int accentColor;
    private final int textColor;
    private final int size;
    private OnWeekdaysChangeListener listener;

    public WeekdaysPicker(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        TypedArray a = context.obtainStyledAttributes(new int[]{android.R.attr.colorAccent});
        accentColor = a.getColor(0, Color.DKGRAY);
        a.recycle();
        String[] names = DateFormatSymbols.getInstance().getShortWeekdays();
        size = Math.round(36 * getResources().getDisplayMetrics().density);
        for (int i = 0; i < 7; i++) {
            final int day = Calendar.SUNDAY + i;
            TextView view = new TextView(context);
            view.setText(names[day].substring(0, 1));
            view.setGravity(Gravity.CENTER);
            view.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    selected[day - 1] = !selected[day - 1];
                    updateDay(day);
                    if (listener != null) {
                        listener.onChange(WeekdaysPicker.this, day, getSelectedDays());
                    }
                }
            });
            LayoutParams params = new LayoutParams(0, size, 1);
            params.gravity = Gravity.CENTER_VERTICAL;
            addView(view, params);
            dayViews[i] = view;
        }
        textColor = dayViews[0].getCurrentTextColor();
        for (int day = Calendar.SUNDAY; day <= Calendar.SATURDAY; day++) {
            updateDay(day);
        }
    }

    public void setSelectedDays(List<Integer> days) {
        for (int i = 0; i < 7; i++) {
            selected[i] = false;
        }
        for (Integer day : days) {
            if (day != null && day >= Calendar.SUNDAY && day <= Calendar.SATURDAY) {
                selected[day - 1] = true;
            }
        }
        for (int day = Calendar.SUNDAY; day <= Calendar.SATURDAY; day++) {
            updateDay(day);
        }
    }

    public List<Integer> getSelectedDays() {
        List<Integer> days = new ArrayList<>();
        for (int i = 0; i < 7; i++) {
            if (selected[i]) {
                days.add(Calendar.SUNDAY + i);
            }
        }
        return days;
    }

    public void setOnWeekdaysChangeListener(OnWeekdaysChangeListener listener) {
        this.listener = listener;
    }

    // A selected day is a filled accent circle, centred in its cell, with white text.
    private void updateDay(int day) {
        TextView view = dayViews[day - 1];
        boolean on = selected[day - 1];
        view.setSelected(on);
        if (on) {
            GradientDrawable circle = new GradientDrawable();
            circle.setShape(GradientDrawable.OVAL);
            circle.setColor(accentColor);
            LayerDrawable background = new LayerDrawable(new Drawable[]{circle});
            background.setLayerSize(0, size, size);
            background.setLayerGravity(0, Gravity.CENTER);
            view.setBackground(background);
            view.setTextColor(Color.WHITE);
        } else {
            view.setBackground(null);
            view.setTextColor(textColor);
        }
    }
}
