/*
 * Gives a ViewPager a carousel look by shrinking each page and pulling it toward the centre in
 * proportion to its distance from the pager's centre.
 */
package com.pelrovo.app.gosave.utils;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v4.view.ViewPager;
import android.view.View;

public class  CarousalPagerTransformer implements ViewPager.PageTransformer {

    private int maxTranslateOffsetX;
    private ViewPager viewPager;

    public  CarousalPagerTransformer(Context context) {
        this.maxTranslateOffsetX = dp2px(context, 280);
    }

    @Override
    public void transformPage(@NonNull View view, float position) {


        if (viewPager == null) {
            // Cached on the first call; pages must be direct children of the ViewPager for this
            // cast.
            viewPager = (ViewPager) view.getParent();
        }

        int leftInScreen = view.getLeft() - viewPager.getScrollX();
        int centerXInViewPager = leftInScreen + view.getMeasuredWidth() / 2;
        int offsetX = centerXInViewPager - viewPager.getMeasuredWidth() / 2;
        // Example: pager width 1000 px and page centre 500 px right of the pager centre give
        // offsetRate 0.1, scale 0.9, and a shift left by 0.1 of maxTranslateOffsetX.
        float offsetRate = (float) offsetX * 0.2f / viewPager.getMeasuredWidth();
        float scaleFactor = 1 - Math.abs(offsetRate);
        // Scale reaches zero only when a page's centre is five pager widths from the pager centre;
        // such pages are left untransformed.
        if (scaleFactor > 0) {
            view.setScaleX(scaleFactor);
            view.setScaleY(scaleFactor);
            view.setTranslationX(-maxTranslateOffsetX * offsetRate);
        }
    }

    private int dp2px(Context context, float dipValue) {
        float scale = context.getResources().getDisplayMetrics().density;
        // Rounds to the nearest pixel, e.g. 280 dp at density 2.0 gives 560 px.
        return (int) (dipValue * scale + 0.5f);
    }

}
