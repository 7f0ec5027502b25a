/*
 * Robolectric tests that drive the Chores tab through its real screens against the stub backend.
 * Each test registers a fresh parent and kids on the backend, seeds chores over the API, then
 * signs in through the login screen and opens the tab. Chores are created with assign calls, and a
 * toy's done report moves a chore into the verification list. Outcomes are checked in the UI
 * through rows(), which renders each shown row as "title amount;", and on the backend through
 * listing and dashboard calls. The helpers choose() and alert() read whichever dialog Robolectric
 * reports as the latest.
 */
package com.pelrovo.app.gosave;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.pelrovo.app.gosave.activities.AddChoreActivity;
import com.pelrovo.app.gosave.activities.HomeActivity;
import com.pelrovo.app.gosave.activities.MessageActivity;
import com.pelrovo.app.gosave.fragment.chores.ChoresMainFragment;
import com.pelrovo.app.gosave.utils.Constants;

import androidx.test.platform.app.InstrumentationRegistry;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.IOException;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/** The Chores tab; adding, deleting and verifying chores; trending chores. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ChoresTest extends AppTest {

    @Test
    public void choresTabListsCurrentAndDoneChoresAndReloadsOnKidSwitch() throws Exception {
        // Two kids are needed so that switching kids shows a different list.
        Parent p = newParent(2);
        chore(p, 0, "Make bed");
        // The toy's done report puts this chore in the done list rather than the current one.
        done(p, 0, chore(p, 0, "Feed cat"));
        chore(p, 1, "Water plants");
        HomeActivity home = choresTab(p);
        // rows() gives "" while a list is hidden, so waiting for an exact string also waits until
        // the list is visible; the amount "2.50" is expected to render as "$2.50".
        waitUntil("kid 1's chores", () -> rows(home, R.id.choresRecyclerView).equals("Make bed $2.50;")
                && rows(home, R.id.verificationChoresRecyclerView).equals("Feed cat $2.50;"));
        ((RecyclerView) home.findViewById(R.id.home_kids)).getChildAt(1).performClick();
        // Kid 2 has no done chores, so the empty view of the verification list is expected
        // instead.
        waitUntil("kid 2's chores", () -> rows(home, R.id.choresRecyclerView).equals("Water plants $2.50;")
                && home.findViewById(R.id.verifyChoreEmptyView).isShown());

        // A pull while offline stops its spinner.
        network(null);
        SwipeRefreshLayout swipe = home.findViewById(R.id.swipeRefreshLayout);
        // The spinner is turned on first so that the assertion shows the refresh listener turned
        // it off.
        swipe.setRefreshing(true);
        // pull() calls the listener directly, because Robolectric never finishes the pull
        // animation.
        pull(swipe);
        assertFalse(swipe.isRefreshing());
    }

    @Test
    public void addChoreWithPhotoNameAndAmount() throws IOException {
        Parent p = newParent(1);
        HomeActivity home = choresTab(p);
        // A new parent has no chores, so the empty view marks the end of the first load.
        waitUntil("empty list", () -> home.findViewById(R.id.choreEmptyView).isShown());
        AddChoreActivity add = openAddChore(home);
        // pickPhoto grants the storage permission, chooses Gallery and feeds back both the picked
        // file and the crop result.
        pickPhoto(add, R.id.chroeImage);
        ((EditText) add.findViewById(R.id.choreName)).setText("Tidy room");
        // Wheels 2 and 5 are $2.05, not $2.50.
        pickAmount(add, 2, 5);
        add.findViewById(R.id.add).performClick();
        // The success alert must be confirmed before the add screen starts the message screen.
        waitUntil("success", () -> "Chore added successfully...".equals(alert()));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // next() skips any other started intents, such as a permission request, and returns the
        // MessageActivity intent.
        assertEquals("Added to chores list!", next(add, MessageActivity.class).getStringExtra("message"));
        // Home is shown again after the message.
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(home);
        // The test expects the new chore to appear only after this resume of Home.
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(home);
        waitUntil("list reloaded", () -> rows(home, R.id.choresRecyclerView).equals("Tidy room $2.05;"));
    }

    @Test
    public void addChoreRefusesMissingPhotoNameOrAmount() throws IOException {
        // The checks run in order: with a name and an amount but no photo, the image message comes
        // first.
        HomeActivity home = choresTab(newParent(1));
        AddChoreActivity add = openAddChore(home);
        ((EditText) add.findViewById(R.id.choreName)).setText("Tidy room");
        pickAmount(add, 3, 25);
        // Nothing has been selected as a photo yet, so the image check fails before the field
        // checks.
        refused(add, Constants.SELECT_CHORE_IMAGE);
        pickPhoto(add, R.id.chroeImage);
        ((EditText) add.findViewById(R.id.choreName)).setText(" ");
        // A name of one space counts as empty.
        refused(add, "Fields must be filled");
        // A new add screen starts with no amount picked, so only the amount is missing here.
        add = openAddChore(home);
        pickPhoto(add, R.id.chroeImage);
        ((EditText) add.findViewById(R.id.choreName)).setText("Tidy room");
        refused(add, "Fields must be filled");
    }

    @Test
    public void deleteChoreFromItsSheet() {
        Parent p = newParent(1);
        chore(p, 0, "Make bed");
        HomeActivity home = choresTab(p);
        waitUntil("chore", () -> rows(home, R.id.choresRecyclerView).equals("Make bed $2.50;"));
        ((RecyclerView) home.findViewById(R.id.choresRecyclerView)).getChildAt(0).performLongClick();
        // The long-press opens the chore's sheet.
        choose("Delete");
        waitUntil("deleted", () -> home.findViewById(R.id.choreEmptyView).isShown());
        // status=all lists done chores as well, so zero here means the chore is gone from the
        // backend, not just hidden.
        assertEquals(0, p.call("GET", "/api/v1/chores/listing?kid_id=" + p.kidIds.get(0) + "&status=all")
                .optJSONArray("chores").length());
    }

    @Test
    public void verifyDoneChoreIntoSavings() {
        Parent p = newParent(1);
        done(p, 0, chore(p, 0, "Feed cat"));
        HomeActivity home = choresTab(p);
        RecyclerView done = home.findViewById(R.id.verificationChoresRecyclerView);
        waitUntil("done chore", () -> rows(home, done.getId()).equals("Feed cat $2.50;"));
        // Selecting the row's radio brings up a sheet, and its Verify item is picked next.
        done.getChildAt(0).findViewById(R.id.selectionRadio).performClick();
        choose("Verify");
        // Both the emptied done list and the Home savings header must update before the test goes
        // on.
        waitUntil("verified", () -> home.findViewById(R.id.verifyChoreEmptyView).isShown()
                && "Savings $2.50".equals(((TextView) home.findViewById(R.id.home_savings)).getText().toString()));
        assertEquals(2.5, dashboard(p).optJSONObject("kid").optDouble("savings"), 0);
    }

    /** No screen sends added_to_goal=1 for a chore (ChoreVerificationFragment's goal button is
     * never shown), so the request it would send is made directly. */
    @Test
    public void verifyDoneChoreIntoGoal() {
        Parent p = newParent(1);
        String kid = String.valueOf(p.kidIds.get(0));
        // A goal is assigned first so that added_to_goal has a goal to credit.
        p.call("POST", "/api/v1/goals/assign", "goal[kid_id]", kid, "product[title]", "Bike", "product[price]", "100");
        int chore = chore(p, 0, "Feed cat");
        done(p, 0, chore);
        p.call("POST", "/api/v1/chores/verify", "chore_id", String.valueOf(chore), "kid_id", kid, "added_to_goal", "1");
        JSONObject dashboard = dashboard(p);
        // The $2.50 goes to the goal's saving while the kid's savings stay at 0.
        assertEquals(2.5, dashboard.optJSONObject("goal").optDouble("saving"), 0);
        assertEquals(0, dashboard.optJSONObject("kid").optDouble("savings"), 0);
    }

    @Test
    public void assignTrendingChore() throws Exception {
        // Another parent assigns the same title five times so it appears in the trending list; the
        // unique title keeps it apart from other tests' chores on the shared backend.
        Parent other = newParent(1);
        String title = unique("Walk dog ");
        for (int i = 0; i < 5; i++) {
            chore(other, 0, title, "2.05");
        }
        Parent p = newParent(1);
        HomeActivity home = choresTab(p);
        home.findViewById(R.id.home_add).performClick();
        choose("Trending chores");
        View[] row = new View[1];
        // The row is stored in an array so that the lambda can hand it out.
        waitUntil("trending chore", () -> (row[0] = row(home.findViewById(R.id.rv_chores), title)) != null);
        row[0].findViewById(R.id.checkBox).performClick();
        home.findViewById(R.id.btn_assign_chore).performClick();
        home.findViewById(R.id.btn_confirm).performClick();
        waitUntil("form", () -> home.findViewById(R.id.ed_title) != null
                && title.equals(((TextView) home.findViewById(R.id.ed_title)).getText().toString()));
        // A send that gets no reply leaves Done enabled for another try.
        String url = Constants.URLS.add_Chore;
        // The add-chore URL is pointed at a port with no listener, so the send fails as on a lost
        // network.
        Constants.URLS.add_Chore = unreachable();
        try {
            home.findViewById(R.id.btn_done).performClick();
            waitUntil("failure", () -> Constants.GenericErrorMsg.equals(alert()));
        } finally {
            // The real URL is restored in finally so that the retry and later tests reach the
            // backend.
            Constants.URLS.add_Chore = url;
        }
        ShadowDialog.getLatestDialog().dismiss();
        // After the failure Done must still be enabled so that the user can try again.
        assertTrue(home.findViewById(R.id.btn_done).isEnabled());
        home.findViewById(R.id.btn_done).performClick();
        // A successful send returns to the chores fragment, and the chore keeps the trending
        // amount of $2.05.
        waitUntil("assigned", () -> home.getCurrentFragment() instanceof ChoresMainFragment
                && rows(home, R.id.choresRecyclerView).equals(title + " $2.05;"));
    }

    /**
     * Signs the parent in and switches Home to the Chores tab.
     */
    private static HomeActivity choresTab(Parent p) {
        HomeActivity home = login(p);
        home.findViewById(R.id.tab_chores).performClick();
        waitUntil("chores tab", () -> home.getCurrentFragment() instanceof ChoresMainFragment);
        return home;
    }

    private static AddChoreActivity openAddChore(HomeActivity home) {
        home.findViewById(R.id.home_add).performClick();
        choose("New chore");
        // The add screen is built from the intent Home started, because Robolectric does not start
        // activities by itself.
        return Robolectric.buildActivity(AddChoreActivity.class, next(home, AddChoreActivity.class)).setup().get();
    }

    /**
     * Taps Add, expects the given alert message, then dismisses the alert so that a later alert()
     * call cannot read a stale one.
     */
    private static void refused(AddChoreActivity add, String message) {
        add.findViewById(R.id.add).performClick();
        assertEquals(message, alert());
        ShadowDialog.getLatestDialog().dismiss();
    }

    /** The message of the alert showing, or null. */
    private static String alert() {
        Dialog d = ShadowDialog.getLatestDialog();
        // Returns null when there is no dialog, when it is not showing, or when it has no message
        // view.
        TextView message = d == null || !d.isShowing() ? null : (TextView) d.findViewById(android.R.id.message);
        return message == null ? null : message.getText().toString();
    }

    /** Picks an item of the sheet showing. */
    private static void choose(String item) {
        // The sheet's rows sit in the first child of its content view, and each row is read as a
        // TextView.
        ViewGroup rows = (ViewGroup) ((ViewGroup) ShadowDialog.getLatestDialog().findViewById(android.R.id.content)).getChildAt(0);
        for (int i = 0; i < rows.getChildCount(); i++) {
            if (((TextView) rows.getChildAt(i)).getText().toString().equals(item)) {
                rows.getChildAt(i).performClick();
                return;
            }
        }
        fail("no sheet item " + item);
    }

    /** "title amount;" of each row the list shows. */
    private static String rows(Activity activity, int list) {
        RecyclerView rv = activity.findViewById(list);
        StringBuilder s = new StringBuilder();
        // Only rows that are currently laid out are read, and nothing at all while the list is
        // hidden.
        for (int i = 0; rv.isShown() && i < rv.getChildCount(); i++) {
            s.append(((TextView) rv.getChildAt(i).findViewById(R.id.title)).getText()).append(' ')
                    .append(((TextView) rv.getChildAt(i).findViewById(R.id.amount)).getText()).append(';');
        }
        return s.toString();
    }

    private static View row(RecyclerView trending, String title) {
        // A null list gives null, so waitUntil keeps polling until the trending fragment is shown.
        for (int i = 0; trending != null && i < trending.getChildCount(); i++) {
            if (title.equals(((TextView) trending.getChildAt(i).findViewById(R.id.tv_title)).getText().toString())) {
                return trending.getChildAt(i);
            }
        }
        return null;
    }

    private static int chore(Parent p, int kid, String title) {
        // Chores default to 2.50, which the rows show as $2.50.
        return chore(p, kid, title, "2.50");
    }

    private static int chore(Parent p, int kid, String title, String amount) {
        // Returns the new chore's id; optInt gives 0 if the reply has no id.
        return p.call("POST", "/api/v1/chores/assign", "chore[kid_id]", String.valueOf(p.kidIds.get(kid)),
                "chore[title]", title, "chore[amount]", amount).optJSONObject("chore").optInt("id");
    }

    /** The kid's toy reports the chore done. */
    private static void done(Parent p, int kid, int chore) {
        // No parent is passed, so no auth headers are sent; the toy is identified only by its
        // serial number.
        api("POST", "/api/v1/toy/chore_done", null, "toy_serial_number", p.serials.get(kid), "chore_id", String.valueOf(chore));
    }

    private static JSONObject dashboard(Parent p) {
        // The dashboard always reads the first kid.
        return p.call("GET", "/api/v1/kids?kid_id=" + p.kidIds.get(0));
    }
}
