// Stand-in for MaterialNumberPicker (com.github.stephenvinouze.materialnumberpickercore): a
// framework NumberPicker whose range and start value come from the XML attributes mnpMinValue,
// mnpMaxValue and mnpValue (declared in stubs/android/res/values/attrs.xml).
package com.github.stephenvinouze.materialnumberpickercore;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.NumberPicker;

public class MaterialNumberPicker extends NumberPicker {

    public MaterialNumberPicker(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.MaterialNumberPicker);
        setMinValue(a.getInt(R.styleable.MaterialNumberPicker_mnpMinValue, getMinValue()));
        setMaxValue(a.getInt(R.styleable.MaterialNumberPicker_mnpMaxValue, getMaxValue()));
        setValue(a.getInt(R.styleable.MaterialNumberPicker_mnpValue, getValue()));
        a.recycle();
    }
}
