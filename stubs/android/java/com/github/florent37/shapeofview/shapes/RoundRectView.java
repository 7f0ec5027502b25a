// Stand-in for ShapeOfView's RoundRectView (com.github.florent37.shapeofview.shapes): a
// FrameLayout that clips itself and its children to a rectangle with rounded corners (8dp).
package com.github.florent37.shapeofview.shapes;

import android.content.Context;
import android.graphics.Outline;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewOutlineProvider;
import android.widget.FrameLayout;

public class RoundRectView extends FrameLayout {

    public RoundRectView(Context context, AttributeSet attrs) {
        super(context, attrs);
        final float radius = 8 * getResources().getDisplayMetrics().density;
        setOutlineProvider(new ViewOutlineProvider() {
            @Override
            public void getOutline(View view, Outline outline) {
                outline.setRoundRect(0, 0, view.getWidth(), view.getHeight(), radius);
            }
        });
        setClipToOutline(true);
    }
}
