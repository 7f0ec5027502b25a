/*
 * Exercises adding kids, editing the parent's profile and password, and editing or deleting kids,
 * checking each change both on screen and through the server's profile endpoint. Linking a toy
 * goes through scan(), which turns a string into a QR PNG with ZXing, points the qreader.image
 * property at it, builds ScanQRActivity and waits for its QREader thread. Robolectric builds each
 * activity on its own, so the tests follow a flow by taking the intent each screen started with
 * next() and building the target from it. Activity results are passed back with receiveResult. The
 * helpers type(), press() and fillKid() fill in forms and answer dialogs.
 */
package com.pelrovo.app.gosave;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.pelrovo.app.gosave.activities.AddKidActivity;
import com.pelrovo.app.gosave.activities.EditProfileActivity;
import com.pelrovo.app.gosave.activities.HomeActivity;
import com.pelrovo.app.gosave.activities.KidProfileActivity;
import com.pelrovo.app.gosave.activities.MessageActivity;
import com.pelrovo.app.gosave.activities.ScanQRActivity;
import com.pelrovo.app.gosave.activities.SetupKidActivity;
import com.pelrovo.app.gosave.utils.Constants;
import com.pelrovo.app.gosave.utils.MainStorageUtils;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Adding kids with their toy's QR, the parent's profile, editing kids. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class KidsAndProfileTest extends AppTest {

    @Test
    public void addKidLinksToyAndOpensHome() throws Exception {
        // The parent starts without kids, so the new kid is the first entry in the server's kids
        // array.
        Parent parent = newParent(0);
        login(parent);
        AddKidActivity add = Robolectric.buildActivity(AddKidActivity.class).setup().get();
        fillKid(add, "Mia");
        // With a photo picked, the stored image is expected to differ from the default, which is
        // checked below.
        pickPhoto(add, R.id.profile_image);
        add.findViewById(R.id.linkToyBtn).performClick();

        String serial = unique("toy");
        // The QR text contains a comma, and the part after it is the serial the server is expected
        // to store for the kid. When not started for a result, the scanner moves on to
        // MessageActivity after a successful link.
        ScanQRActivity scan = scan("fcm-" + serial + "," + serial, next(add, ScanQRActivity.class), false);
        MessageActivity message = Robolectric.buildActivity(MessageActivity.class, next(scan, MessageActivity.class)).setup().get();
        assertEquals("Linked!", text(message.findViewById(R.id.message)));
        JSONObject kid = parent.call("GET", "/api/v1/parents/profile").getJSONArray("kids").getJSONObject(0);
        assertEquals("Mia", kid.getString("first_name"));
        assertEquals("Female", kid.getString("gender"));
        // The birthday must equal the date the form displays, so the test does not hard-code the
        // date the picker chose.
        assertEquals(text(add.findViewById(R.id.tv_dob)), kid.getString("birthday"));
        assertEquals(serial, kid.getString("toy_serial_number"));
        assertFalse(kid.getString("image").endsWith("default.png"));

        // Advancing the main looper's clock by five seconds lets the message screen's delayed step
        // run; next() then looks for the HomeActivity it started.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        next(message, HomeActivity.class);
    }

    @Test
    public void kidAddedFromProfileShowsInProfileAndHome() throws Exception {
        // One kid already exists, so the lists must reach two after Kofi is added.
        Parent parent = newParent(1);
        HomeActivity home = login(parent);
        ActivityController<EditProfileActivity> profile = openProfile(home);
        profile.get().findViewById(R.id.iv_add).performClick();
        AddKidActivity add = Robolectric.buildActivity(AddKidActivity.class, next(profile.get(), AddKidActivity.class)).setup().get();
        // Pausing the profile mimics it sitting behind the add-kid screen; the later resume is
        // what should make it reload.
        profile.pause();
        fillKid(add, "Kofi");
        add.findViewById(R.id.linkToyBtn).performClick();
        String serial = unique("toy");
        ScanQRActivity scan = scan("fcm-" + serial + "," + serial, next(add, ScanQRActivity.class), false);
        MessageActivity message = Robolectric.buildActivity(MessageActivity.class, next(scan, MessageActivity.class)).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        // After the five seconds, the message screen must have closed itself.
        assertTrue(message.isFinishing());

        profile.resume();
        RecyclerView list = profile.get().findViewById(R.id.rv_child);
        // All three views must reach two items together: the profile list, the Home header list
        // and the Home circles.
        waitUntil("both kids listed", () -> list.getAdapter().getItemCount() == 2
                && home.<RecyclerView>findViewById(R.id.home_kids).getAdapter().getItemCount() == 2
                && ((ViewGroup) home.findViewById(R.id.circular_layout)).getChildCount() == 2);
    }

    @Test
    public void addKidFromHomeReloadsHome() throws Exception {
        Parent parent = newParent(0);
        HomeActivity home = login(parent);
        home.findViewById(R.id.btn_add_kid).performClick();
        Intent setupIntent = next(home, SetupKidActivity.class);
        SetupKidActivity setup = Robolectric.buildActivity(SetupKidActivity.class, setupIntent).setup().get();
        setup.findViewById(R.id.btn_scan_qr).performClick();
        Intent scanIntent = next(setup, ScanQRActivity.class);
        String serial = unique("toy");
        // Started for a result, the scanner should hand the serial back and close without starting
        // any other screen.
        ScanQRActivity scan = scan("fcm-" + serial + "," + serial, scanIntent, true);
        assertTrue(scan.isFinishing());
        assertNull(shadowOf(scan).getNextStartedActivity());
        // Robolectric does not deliver results between activities built separately, so the
        // scanner's result code and data are passed to the setup screen by hand; the serial label
        // then shows the scanned value.
        shadowOf(setup).receiveResult(scanIntent, shadowOf(scan).getResultCode(), shadowOf(scan).getResultIntent());
        assertEquals(serial, text(setup.findViewById(R.id.tv_serial_number)));

        // btn_next is pressed once before the form is filled and once after, and the second press
        // creates the kid.
        setup.findViewById(R.id.btn_next).performClick();
        type(setup, R.id.et_first_name, "Leo");
        type(setup, R.id.et_last_name, "Parent");
        type(setup, R.id.et_nick_name, "Lee");
        setup.findViewById(R.id.tv_dob).performClick();
        press(DialogInterface.BUTTON_POSITIVE);
        setup.findViewById(R.id.btn_next).performClick();
        waitUntil("kid created", setup::isFinishing);
        JSONObject kid = parent.call("GET", "/api/v1/parents/profile").getJSONArray("kids").getJSONObject(0);
        assertEquals("Leo", kid.getString("first_name"));
        assertEquals(serial, kid.getString("toy_serial_number"));

        // The setup screen's result is forwarded to Home in the same way, and Home must then show
        // the new kid as its title and as its only circle.
        shadowOf(home).receiveResult(setupIntent, shadowOf(setup).getResultCode(), shadowOf(setup).getResultIntent());
        waitUntil("Home reloaded", () -> "Leo".equals(text(home.findViewById(R.id.home_title)))
                && ((ViewGroup) home.findViewById(R.id.circular_layout)).getChildCount() == 1);
    }

    @Test
    public void qrWithoutCommaIsIgnored() throws Exception {
        // No calling activity is set here; a text without a comma must leave the scanner open,
        // with no result and no started screen.
        ScanQRActivity scan = scan("no-comma-here", new Intent(RuntimeEnvironment.getApplication(), ScanQRActivity.class), true);
        assertFalse(scan.isFinishing());
        assertNull(shadowOf(scan).getResultIntent());
        assertNull(shadowOf(scan).getNextStartedActivity());
    }

    @Test
    public void linkThatFailsAlertsAndClosesTheScanner() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ScanQRActivity.class);
        String url = Constants.URLS.setup_kid_profile;
        // The static link URL is swapped for an unreachable one, and the finally block restores it
        // even when an assertion fails, so later tests use the real address.
        Constants.URLS.setup_kid_profile = unreachable();
        try {
            ScanQRActivity scan = scan("fcm-key,toy-1", intent, false);
            waitUntil("scanner closed", scan::isFinishing);
            // When the request fails, the scanner closes and an alert shows the generic error
            // text.
            assertEquals(Constants.GenericErrorMsg, text(ShadowDialog.getLatestDialog().findViewById(android.R.id.message)));
        } finally {
            Constants.URLS.setup_kid_profile = url;
        }
        // After network(null), the same kind of scan is expected to close the scanner at once and
        // show the connection message instead.
        network(null);
        assertTrue(scan("fcm-key,toy-2", intent, false).isFinishing());
        assertEquals(Constants.verifyYourConnection, text(ShadowDialog.getLatestDialog().findViewById(android.R.id.message)));
    }

    @Test
    public void editProfileAndChangePassword() throws Exception {
        Parent parent = newParent(1);
        HomeActivity home = login(parent);
        EditProfileActivity edit = openProfile(home).get();
        // The profile lists the single kid that newParent(1) gave the parent.
        assertEquals(1, ((RecyclerView) edit.findViewById(R.id.rv_child)).getAdapter().getItemCount());
        type(edit, R.id.et_firstName, "Robin");
        type(edit, R.id.et_lastName, "Doe");
        type(edit, R.id.et_known_as, "Mum");
        pickPhoto(edit, R.id.profile_image);
        // Saving returns to Home; the server's user record and the locally stored user must both
        // carry the new values.
        edit.findViewById(R.id.saveBtn).performClick();
        next(edit, HomeActivity.class);
        JSONObject user = parent.call("GET", "/api/v1/parents/profile").getJSONObject("user");
        assertEquals("Robin", user.getString("first_name"));
        assertEquals("Doe", user.getString("last_name"));
        assertEquals("Mum", user.getString("known_to_child_as"));
        assertFalse(user.getString("image").endsWith("default.png"));
        assertEquals("Robin", MainStorageUtils.getLogedInUser(home).getFirst_name());

        edit = openProfile(home).get();
        edit.findViewById(R.id.iv_add).performClick();
        AddKidActivity add = Robolectric.buildActivity(AddKidActivity.class, next(edit, AddKidActivity.class)).setup().get();
        // Opened from the profile, the add-kid screen labels its skip button "Back", and pressing
        // it only closes that screen.
        assertEquals("Back", text(add.findViewById(R.id.skipBtn)));
        add.findViewById(R.id.skipBtn).performClick();
        assertTrue(add.isFinishing());

        // edit is the second profile screen, still open because only the add-kid screen closed.
        type(edit, R.id.et_old_password, parent.password);
        type(edit, R.id.et_password, "newpass1");
        type(edit, R.id.et_confirm_password, "newpass1");
        edit.findViewById(R.id.btnChangePassword).performClick();
        next(edit, HomeActivity.class);
        assertEquals("Password changed successfully", ShadowToast.getTextOfLatestToast());
        // Signing in with the new password through the API confirms that the change reached the
        // server.
        assertTrue(api("POST", "/auth/sign_in", null, "user[username_email]", parent.email,
                "user[password]", "newpass1").optBoolean("success"));
    }

    @Test
    public void wrongCurrentPasswordIsRefused() throws Exception {
        Parent parent = newParent(0);
        EditProfileActivity edit = openProfile(login(parent)).get();
        type(edit, R.id.et_old_password, "not-my-password");
        type(edit, R.id.et_password, "newpass1");
        type(edit, R.id.et_confirm_password, "newpass1");
        edit.findViewById(R.id.btnChangePassword).performClick();
        // The refusal comes asynchronously, so the test waits for a support AlertDialog before
        // reading its message; the profile screen must stay open.
        waitUntil("refusal", () -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        assertEquals("Current password is incorrect", text(ShadowDialog.getLatestDialog().findViewById(android.R.id.message)));
        assertFalse(edit.isFinishing());
    }

    @Test
    public void editAndDeleteKidFromProfile() throws Exception {
        Parent parent = newParent(2);
        HomeActivity home = login(parent);
        ActivityController<EditProfileActivity> profile = openProfile(home);
        RecyclerView list = profile.get().findViewById(R.id.rv_child);

        KidProfileActivity kid = openKid(profile.get(), list, 0);
        type(kid, R.id.etFirstName, "Renamed");
        kid.findViewById(R.id.saveBtn).performClick();
        // The kid's header name changing is the sign that the save request finished.
        waitUntil("kid saved", () -> "Renamed".equals(text(kid.findViewById(R.id.childName))));
        JSONArray kids = parent.call("GET", "/api/v1/parents/profile").getJSONArray("kids");
        assertEquals("Renamed", kids.getJSONObject(0).getString("first_name"));
        // Pausing and then resuming makes the profile reload its kid list from current data.
        profile.pause().resume();
        waitUntil("list renamed", () -> list.getChildCount() == 2 && "Renamed".equals(
                text(list.getChildAt(0).findViewById(R.id.tv_name))));

        KidProfileActivity second = openKid(profile.get(), list, 1);
        // The delete control is found by position, as the last child of the form that holds the
        // nickname field, so moving views in that layout would make this click land elsewhere.
        ViewGroup form = (ViewGroup) second.findViewById(R.id.etNickName).getParent();
        form.getChildAt(form.getChildCount() - 1).performClick();
        // Confirms the deletion in the dialog.
        press(DialogInterface.BUTTON_POSITIVE);
        waitUntil("kid deleted", second::isFinishing);
        kids = parent.call("GET", "/api/v1/parents/profile").getJSONArray("kids");
        assertEquals(1, kids.length());
        // The remaining kid must be the first one, which proves the second row was the one
        // deleted.
        assertEquals(parent.kidIds.get(0).intValue(), kids.getJSONObject(0).getInt("id"));
        profile.pause().resume();
        // The kid list in MainStorageUtils and the Home header list must also drop to one.
        waitUntil("lists updated", () -> list.getAdapter().getItemCount() == 1
                && MainStorageUtils.kidLists.size() == 1 && home.<RecyclerView>findViewById(R.id.home_kids).getAdapter().getItemCount() == 1);
    }

    private static ActivityController<EditProfileActivity> openProfile(HomeActivity home) {
        home.findViewById(R.id.home_profile).performClick();
        // The controller is returned rather than the activity, so callers can pause and resume the
        // profile.
        return Robolectric.buildActivity(EditProfileActivity.class, next(home, EditProfileActivity.class)).setup();
    }

    private static KidProfileActivity openKid(EditProfileActivity profile, RecyclerView list, int row) {
        // row indexes the RecyclerView's laid-out children, so it matches the list position only
        // while every row is laid out.
        list.getChildAt(row).findViewById(R.id.kidsLayout).performClick();
        return Robolectric.buildActivity(KidProfileActivity.class, next(profile, KidProfileActivity.class)).setup().get();
    }

    /** Fills AddKidActivity's form for a girl with the given first name. */
    private static void fillKid(AddKidActivity add, String name) {
        type(add, R.id.etFirstName, name);
        type(add, R.id.etLastName, "Parent");
        type(add, R.id.etNickName, "Mimi");
        add.findViewById(R.id.tv_dob).performClick();
        // The positive button accepts the date the picker opens with.
        press(DialogInterface.BUTTON_POSITIVE);
        // Choosing the girl option is what the tests expect to make the server record gender
        // "Female".
        add.findViewById(R.id.cont_girl).performClick();
    }

    /** Presses a button of the dialog shown last (framework or support AlertDialog). */
    private static void press(int which) {
        // Acts on the dialog shown last, so call it right after the action that opens the dialog.
        Dialog dialog = ShadowDialog.getLatestDialog();
        (dialog instanceof AlertDialog ? ((AlertDialog) dialog).getButton(which)
                : ((android.app.AlertDialog) dialog).getButton(which)).performClick();
        // Runs the work the click posted to the main thread, so the dialog's effect is applied
        // before the caller goes on.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String text(View view) {
        return ((TextView) view).getText().toString();
    }

    private static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    /** A PNG of the text as a QR code, in the app's files dir. */
    private static File qr(String text) throws Exception {
        // The 200 by 200 matrix matches the bitmap size, so each pixel reads exactly one matrix
        // cell.
        BitMatrix matrix = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 200, 200);
        Bitmap bitmap = Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888);
        for (int x = 0; x < 200; x++) {
            for (int y = 0; y < 200; y++) {
                // Set cells become black pixels and all other cells white.
                bitmap.setPixel(x, y, matrix.get(x, y) ? Color.BLACK : Color.WHITE);
            }
        }
        // A unique file name keeps scans in the same run from reading each other's image.
        File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), unique("qr") + ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    /** Opens the scanner (started for a result by SetupKidActivity, or not) with the QR of text in
     * front of its camera, and waits until its reader has read the frame. */
    private static ScanQRActivity scan(String text, Intent intent, boolean forResult) throws Exception {
        // The property is set before the activity is built and holds the path of the PNG made from
        // the text.
        System.setProperty("qreader.image", qr(text).getPath());
        ActivityController<ScanQRActivity> controller = Robolectric.buildActivity(ScanQRActivity.class, intent);
        if (forResult) {
            // The calling activity is set before setup(), so the scanner sees itself as started
            // for a result from SetupKidActivity while its lifecycle runs.
            shadowOf(controller.get()).setCallingActivity(new ComponentName(RuntimeEnvironment.getApplication(), SetupKidActivity.class));
        }
        controller.setup();
        // Waits up to 20 seconds for each running thread named QREader; if no such thread exists,
        // the method goes on without waiting.
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if ("QREader".equals(thread.getName())) {
                thread.join(20000);
            }
        }
        // Idling the main looper runs whatever was posted to the main thread, so the effects of
        // the read are applied before the activity is returned.
        shadowOf(Looper.getMainLooper()).idle();
        return controller.get();
    }
}
