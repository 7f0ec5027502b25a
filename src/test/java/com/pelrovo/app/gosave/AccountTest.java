/*
 * Robolectric tests of the account screens: log in, Facebook log in, sign up with its profile
 * step, and forgot password. Each test builds its activities fresh, fills EditTexts by id and
 * clicks buttons. It then checks the stored user, the alert or toast shown, or the screen that was
 * started. next() yields the Intent a screen started, and that Intent builds the following
 * activity. Server replies arrive later, so alert() and waitUntil poll instead of asserting at
 * once.
 */
package com.pelrovo.app.gosave;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.pelrovo.app.gosave.activities.AddKidActivity;
import com.pelrovo.app.gosave.activities.AddParentProfileRemainingActivity;
import com.pelrovo.app.gosave.activities.ForgotPasswordActivity;
import com.pelrovo.app.gosave.activities.HomeActivity;
import com.pelrovo.app.gosave.activities.LoginActivity;
import com.pelrovo.app.gosave.activities.SignUpActivity;
import com.pelrovo.app.gosave.models.User;
import com.pelrovo.app.gosave.utils.Constants;
import com.pelrovo.app.gosave.utils.MainStorageUtils;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;


import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Log in, Facebook log in, sign up, forgot password, and their refusals. */
public class AccountTest extends AppTest {

    @Test
    public void logInOpensHomeWithUserStored() {
        Parent parent = newParent(1);
        HomeActivity home = login(parent);
        // The stored user is read back from storage, which shows that the login reply was saved
        // and not only that HomeActivity opened.
        assertEquals(parent.email, MainStorageUtils.getLogedInUser(home).getEmail());
    }

    @Test
    public void wrongPasswordShowsServerMessage() {
        Parent parent = newParent(0);
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        type(login, R.id.et_email, parent.email);
        type(login, R.id.et_password, "wrong");
        login.findViewById(R.id.btn_login).performClick();
        assertEquals("Invalid login credentials", alert());
        // A refused login must keep the login screen open for another try.
        assertFalse(login.isFinishing());
    }

    @Test
    public void emptyLoginFieldsAreRefused() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // The password field is left empty, so the check fires before any request is made.
        type(login, R.id.et_email, "someone@example.com");
        login.findViewById(R.id.btn_login).performClick();
        assertEquals("Fields must be filled", alert());
    }

    @Test
    public void facebookLogInWithKnownIdOpensHome() {
        String fbId = unique("fb");
        // Registers an account with this Facebook id before the app sees it, so the log-in below
        // finds a known id.
        api("POST", "/auth", null, Constants.RegisterConstants.FACEBOOKID, fbId,
                Constants.RegisterConstants.FIRSTNAME, "Fay", Constants.RegisterConstants.PROVIDER, "facebook");
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // Calls the completion callback directly, as the Facebook SDK would after its own log-in.
        login.onFacebookLoginComplete(fbId, "Fay Book", "");
        next(login, HomeActivity.class);
        assertEquals(fbId, MainStorageUtils.getLogedInUser(login).getFacebook_id());
    }

    @Test
    public void facebookLogInWithUnknownIdFinishesProfileAndRegisters() {
        String fbId = unique("fb");
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.onFacebookLoginComplete(fbId, "Fay Book", "");
        Activity profile = Robolectric.buildActivity(AddParentProfileRemainingActivity.class,
                next(login, AddParentProfileRemainingActivity.class)).setup().get();
        // The full name "Fay Book" comes back split into first and last name on the profile
        // screen.
        assertEquals("Fay", text(profile, R.id.et_firstName));
        assertEquals("Book", text(profile, R.id.et_lastName));
        finishProfile(profile);
        User user = MainStorageUtils.getLogedInUser(profile);
        assertEquals(fbId + "@facebook.com", user.getEmail());
        assertEquals(fbId, user.getFacebook_id());
    }

    @Test
    public void signUpWithPhotoRegistersAndOpensAddKid() throws Exception {
        String email = unique("new") + "@example.com";
        SignUpActivity signUp = Robolectric.buildActivity(SignUpActivity.class).setup().get();
        // The camera closed without a photo: nothing is cropped.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        signUp.findViewById(R.id.profile_image).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the posted work, so the camera Intent has been started before its result is fed
        // back.
        shadowOf(Looper.getMainLooper()).idle();
        // Returns a cancelled result for the camera Intent that was just started.
        shadowOf(signUp).receiveResult(shadowOf(signUp).getNextStartedActivity(), Activity.RESULT_CANCELED, null);
        // Because of the cancelled result, no crop screen or other activity may be started.
        assertNull(shadowOf(signUp).getNextStartedActivity());
        pickPhoto(signUp, R.id.profile_image);
        fillSignUp(signUp, email, "secret1", "secret1");
        signUp.findViewById(R.id.btn_next_profile).performClick();
        Activity profile = Robolectric.buildActivity(AddParentProfileRemainingActivity.class,
                next(signUp, AddParentProfileRemainingActivity.class)).setup().get();
        type(profile, R.id.et_firstName, "Sam");
        type(profile, R.id.et_lastName, "Parent");
        finishProfile(profile);
        User user = MainStorageUtils.getLogedInUser(profile);
        assertEquals(email, user.getEmail());
        // An image that does not end in default.png shows that the picked photo was uploaded with
        // the account.
        assertFalse(user.getImage().endsWith("default.png"));
        // Sign-up must close once the profile step completes, so Back does not return to it.
        assertTrue(signUp.isFinishing());
    }

    @Test
    public void signUpChecksRefuseMissingFieldInvalidEmailAndMismatchedPasswords() {
        SignUpActivity signUp = Robolectric.buildActivity(SignUpActivity.class).setup().get();
        // Each row holds email, password, confirmation and the expected alert. The last row fails
        // only because "x" and "y" differ.
        String[][] cases = {
                {"a@example.com", "", "x", "Fields must be filled"},
                {"not-an-email", "x", "x", "Email must be valid"},
                {"a@example.com", "x", "y", "Password & Confirm password must be same"}};
        for (String[] c : cases) {
            fillSignUp(signUp, c[0], c[1], c[2]);
            signUp.findViewById(R.id.btn_next_profile).performClick();
            assertEquals(c[3], alert());
            // Dismissing each alert leaves only the next click's alert showing when alert() looks
            // for one.
            ShadowDialog.getLatestDialog().dismiss();
        }
        // No validation failure may start the profile screen.
        assertNull(shadowOf(signUp).getNextStartedActivity());
    }

    @Test
    public void forgotPasswordForKnownEmailShowsSuccessAndCloses() {
        Parent parent = newParent(0);
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.findViewById(R.id.tv_forgot_password).performClick();
        ForgotPasswordActivity forgot = Robolectric.buildActivity(ForgotPasswordActivity.class,
                next(login, ForgotPasswordActivity.class)).setup().get();
        send(forgot, parent.email);
        // The reply comes back later, so the test waits for the screen to finish and only then
        // reads the toast.
        waitUntil("screen closed", forgot::isFinishing);
        assertEquals("Instructions to reset your password have been sent to " + parent.email,
                ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void forgotPasswordForUnknownEmailShowsServerMessage() {
        ForgotPasswordActivity forgot = Robolectric.buildActivity(ForgotPasswordActivity.class).setup().get();
        send(forgot, unique("nobody") + "@example.com");
        assertEquals("Email not found", alert());
        // An unknown email keeps the screen open so the user can correct it.
        assertFalse(forgot.isFinishing());
    }

    @Test
    public void forgotPasswordRefusesInvalidEmail() {
        ForgotPasswordActivity forgot = Robolectric.buildActivity(ForgotPasswordActivity.class).setup().get();
        send(forgot, "nobody-at-example");
        assertEquals("In Valid Email", alert());
    }

    private static void fillSignUp(Activity signUp, String email, String password, String confirm) {
        type(signUp, R.id.et_email, email);
        type(signUp, R.id.et_username, email.split("@")[0]);
        type(signUp, R.id.et_password, password);
        type(signUp, R.id.et_confirm_password, confirm);
    }

    /** Fills the rest of the profile, sends it and waits for AddKidActivity. */
    private static void finishProfile(Activity profile) {
        type(profile, R.id.et_reationShipWithKid, "Parent");
        type(profile, R.id.et_known_as, "Mum");
        profile.findViewById(R.id.btn_next_profile).performClick();
        // next() waits for AddKidActivity to be started, which happens only after the profile was
        // accepted.
        next(profile, AddKidActivity.class);
        assertTrue(profile.isFinishing());
    }

    private static void send(Activity forgot, String email) {
        type(forgot, R.id.et_email, email);
        // The send button is reached by position, as the last child of the layout root: with three
        // children, child 2 is clicked.
        ViewGroup root = (ViewGroup) ((ViewGroup) forgot.findViewById(android.R.id.content)).getChildAt(0);
        root.getChildAt(root.getChildCount() - 1).performClick();
    }

    private static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    private static String text(Activity activity, int id) {
        return ((EditText) activity.findViewById(id)).getText().toString();
    }

    /** Waits for an alert and returns its message. */
    private static String alert() {
        // The message is kept in a one-element array because the lambda below can only capture
        // effectively final locals.
        String[] message = new String[1];
        waitUntil("alert", () -> {
            Dialog d = ShadowDialog.getLatestDialog();
            // Dialogs that were dismissed are skipped, so an old alert is never read again.
            if (d instanceof AlertDialog && d.isShowing()) {
                message[0] = ((TextView) d.findViewById(android.R.id.message)).getText().toString();
            }
            // The wait ends only once a showing alert has given up its text.
            return message[0] != null;
        });
        return message[0];
    }
}
