/*
 * Finds the launcher activity through the manifest instead of naming a class, builds it with
 * Robolectric, and checks that the email and password fields are shown and that at least one
 * permission was requested. It then draws the window into a bitmap and writes it to
 * target/start.png; the native graphics mode makes the drawn pixels real.
 */
package com.pelrovo.app.gosave;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.EditText;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The README's start: opens the launcher activity and saves a picture of it. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LauncherTest extends AppTest {

    @Test
    public void launcherOpensLoginScreenAndAsksForPermissions() throws Exception {
        // Limiting the intent to the app's own package keeps an activity from another package from
        // being resolved.
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        ResolveInfo launcher = RuntimeEnvironment.getApplication().getPackageManager()
                .resolveActivity(intent, 0);
        assertNotNull("no MAIN/LAUNCHER activity in the manifest", launcher);
        @SuppressWarnings("unchecked")
        Class<? extends Activity> type =
                (Class<? extends Activity>) Class.forName(launcher.activityInfo.name);
        Activity activity = Robolectric.buildActivity(type, intent).setup().get();

        EditText email = activity.findViewById(R.id.et_email);
        EditText password = activity.findViewById(R.id.et_password);
        assertTrue(email.isShown() && password.isShown());
        assertTrue(shadowOf(activity).getLastRequestedPermission().requestedPermissions.length > 0);

        View root = activity.getWindow().getDecorView();
        // The bitmap takes the decor view's size as measured after setup().
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The path is relative to the working directory of the test run.
        File png = new File("target/start.png").getAbsoluteFile();
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("First screen saved to " + png);
    }
}
