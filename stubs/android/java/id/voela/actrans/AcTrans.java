// Stand-in for the ActivityTransition library (id.voela.actrans): slide transitions between
// activities, applied with overridePendingTransition and the framework's animations.
package id.voela.actrans;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;

public class AcTrans {

    public static class Builder {
        private final Context context;

        public Builder(Context context) {
            this.context = context;
        }

        /** The new screen comes in from the bottom and pushes the old one up. */
        public void performSlideToTop() {
            Resources system = Resources.getSystem();
            apply(system.getIdentifier("push_up_in", "anim", "android"),
                    system.getIdentifier("push_up_out", "anim", "android"));
        }

        /** The screen leaves to the right, uncovering the one from the left. */
        public void performSlideToRight() {
            apply(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
        }

        // A context that is no activity has no window transition to set.
        private void apply(int enterAnim, int exitAnim) {
            if (context instanceof Activity) {
                ((Activity) context).overridePendingTransition(enterAnim, exitAnim);
            }
        }
    }
}
