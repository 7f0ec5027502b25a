// Stand-in for AnimateHorizontalProgressBar (com.daasuu.ahp): a horizontal, determinate
// ProgressBar (max 100); the app only calls the inherited setProgress(int).
package com.daasuu.ahp;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ProgressBar;

public class AnimateHorizontalProgressBar extends ProgressBar {

    public AnimateHorizontalProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs, android.R.attr.progressBarStyleHorizontal);
    }
}
