/*
 * Shows a dialog with two number pickers, one for a whole part and one for a decimal part, and
 * reports every change to an OnNumberSelectListener as it happens. Callers use the static
 * showDecimalPicker methods, which dismiss any picker they opened before and show a new one,
 * optionally preset from strings. onCreate inflates the layout, applies the preset values and then
 * attaches the change listeners; the yes button only closes the dialog.
 */
package com.pelrovo.app.gosave.customView;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.NumberPicker;

import com.github.stephenvinouze.materialnumberpickercore.MaterialNumberPicker;
import com.pelrovo.app.gosave.R;
import com.pelrovo.app.gosave.listeners.OnNumberSelectListener;
import com.pelrovo.app.gosave.utils.GenaricUtils;

/**
 * Dialog to pick a number from a whole part and a decimal part
 */
public class CustomDecimalPicker extends Dialog implements
        android.view.View.OnClickListener {
    public MaterialNumberPicker wholePicker, decimalPicker;
    public Activity activity;
    public OnNumberSelectListener onNumberSelectListener;
    private int whole = 0, decimal = 0;
    public Button yes, no;
    /**
     * Last dialog shown by either factory method, shared by all instances, so each new call
     * dismisses it first and at most one picker opened here stays on screen.
     */
    private static Dialog dialog;

    private CustomDecimalPicker(Activity a, OnNumberSelectListener onNumberSelectListener) {
        super(a);
        this.activity = a;
        this.onNumberSelectListener = onNumberSelectListener;
    }

    private CustomDecimalPicker(Activity a, OnNumberSelectListener onNumberSelectListener, int whole, int decimal) {
        super(a);
        this.activity = a;
        this.onNumberSelectListener = onNumberSelectListener;
        this.decimal = decimal;
        this.whole = whole;
    }


    public static void showDecimalPicker(Activity a,
                                         final OnNumberSelectListener onNumberSelectListener) {

        if (dialog != null) {
            dialog.dismiss();
        }
        dialog = new CustomDecimalPicker(a, onNumberSelectListener);
        dialog.show();
    }

    /**
     * whole and decimal must be non-null; an empty string counts as 0, and any other text must
     * parse as an int, otherwise Integer.parseInt throws after the old dialog has already been
     * dismissed.
     */
    public static void showDecimalPicker(Activity a,
                                         final OnNumberSelectListener onNumberSelectListener, final String whole, final String decimal) {

        if (dialog != null) {
            dialog.dismiss();
        }
        int wholeValue = 0, decimalValue = 0;
        if (!whole.isEmpty()) {
            wholeValue = Integer.parseInt(whole);
        }
        if (!decimal.isEmpty()) {
            decimalValue = Integer.parseInt(decimal);
        }
        dialog = new CustomDecimalPicker(a, onNumberSelectListener, wholeValue, decimalValue);
        dialog.show();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.custom_dialog);
        // The listeners are attached only after initView has set the preset values, so those
        // presets are never reported; the listener hears only about changes made afterwards.
        initView();
        yes.setOnClickListener(this);
        setOnValueChangeListener();
    }

    private void setOnValueChangeListener() {
        // Each change reports the whole part, then the decimal part, then the combined double; the
        // other picker's part comes from the field it last stored, which is 0 or its preset until
        // that picker is moved.
        wholePicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker numberPicker, int i, int i1) {
                whole = i1;
                onNumberSelectListener.onWholeNumberSelectedListeners(whole);
                onNumberSelectListener.onDecimalNumberSelectedListeners(decimal);
                // The combined value is built as text with the decimal padded to two digits, so
                // whole 3 with decimal 25 gives 3.25, and decimal 5 gives 3.05.
                onNumberSelectListener.onNumberSelectedListeners(Double.parseDouble(whole + "." + GenaricUtils.getFormatedNumber(decimal)));
            }
        });
        decimalPicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker numberPicker, int i, int i1) {
                onNumberSelectListener.onWholeNumberSelectedListeners(whole);
                decimal = i1;
                onNumberSelectListener.onDecimalNumberSelectedListeners(decimal);
                onNumberSelectListener.onNumberSelectedListeners(Double.parseDouble(whole + "." + GenaricUtils.getFormatedNumber(decimal)));
            }
        });
    }

    private void initView() {
        yes = (Button) findViewById(R.id.btn_yes);
        wholePicker = (MaterialNumberPicker) findViewById(R.id.p_whole);
        decimalPicker = (MaterialNumberPicker) findViewById(R.id.p_decimal);
        wholePicker.setValue(whole);
        decimalPicker.setValue(decimal);
    }

    /**
     * Only the yes button is registered with this listener, and it just dismisses; the chosen
     * values have already been delivered by the change listeners.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_yes:
                dismiss();
                break;
        }
    }
}
