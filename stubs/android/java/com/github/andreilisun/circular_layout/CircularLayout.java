// Stand-in for CircularLayout (com.github.andreilisun.circular_layout): a ViewGroup that places
// its children evenly on a circle, one every 360/capacity degrees starting at the top, clockwise.
// Any size works; without a capacity the children share the circle.
package com.github.andreilisun.circular_layout;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

public class CircularLayout extends ViewGroup {

    private int capacity;

    public CircularLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setCapacity(int capacity) {
        this.capacity = capacity;
        requestLayout();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        measureChildren(MeasureSpec.makeMeasureSpec(MeasureSpec.getSize(widthMeasureSpec), MeasureSpec.AT_MOST),
                MeasureSpec.makeMeasureSpec(MeasureSpec.getSize(heightMeasureSpec), MeasureSpec.AT_MOST));
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
                getDefaultSize(getSuggestedMinimumHeight(), heightMeasureSpec));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int count = getChildCount();
        int slots = capacity > 0 ? capacity : count;
        if (slots == 0) {
            return;
        }
        int width = r - l - getPaddingLeft() - getPaddingRight();
        int height = b - t - getPaddingTop() - getPaddingBottom();
        float centerX = getPaddingLeft() + width / 2f;
        float centerY = getPaddingTop() + height / 2f;
        int largestChild = 0;
        for (int i = 0; i < count; i++) {
            View child = getChildAt(i);
            largestChild = Math.max(largestChild, Math.max(child.getMeasuredWidth(), child.getMeasuredHeight()));
        }
        // The children's centres lie on this circle, so whole children stay inside the layout.
        float radius = Math.max(0, (Math.min(width, height) - largestChild) / 2f);
        for (int i = 0; i < count; i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == GONE) {
                continue;
            }
            double angle = Math.toRadians(-90 + 360.0 * i / slots);
            int childWidth = child.getMeasuredWidth();
            int childHeight = child.getMeasuredHeight();
            int left = Math.round(centerX + radius * (float) Math.cos(angle) - childWidth / 2f);
            int top = Math.round(centerY + radius * (float) Math.sin(angle) - childHeight / 2f);
            child.layout(left, top, left + childWidth, top + childHeight);
        }
    }
}
