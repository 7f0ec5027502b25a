/*
 * Drives the app under Robolectric against a backend reached through AppTest helpers, reading
 * screens only by view id. Chores are first assigned and marked done over the API, each giving the
 * parent one notification row, and the Notifications tab is then waited on until its list settles.
 * The first test checks row order and text, that the verify button recovers from an unanswered
 * call and from an offline attempt, and that a real verify reloads the home totals and is stored
 * by the server. The others check the empty state and follow a push message from the posted
 * notification into HomeActivity.
 */
package com.pelrovo.app.gosave;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.NetworkInfo;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.google.firebase.messaging.RemoteMessage;
import com.pelrovo.app.gosave.activities.HomeActivity;
import com.pelrovo.app.gosave.fragment.NotificationFragment;
import com.pelrovo.app.gosave.services.FirebaseMessageReceive;
import com.pelrovo.app.gosave.utils.Constants;
import com.pelrovo.app.gosave.utils.GenaricUtils;
import com.pelrovo.app.gosave.utils.MainStorageUtils;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The Notifications tab, verifying a chore from it, and push messages. */
public class NotificationsTest extends AppTest {

    /** Assigns a chore to the parent's first kid and has the kid's toy mark it done. */
    private static int doneChore(Parent parent, String title) {
        // Parameters go as name and value strings, hence the kid id turned into text; the amount
        // 1.5 later shows as $1.50. optJSONObject and optInt don't throw, so a reply without a
        // chore gives id 0 here rather than an exception.
        int id = parent.call("POST", "/api/v1/chores/assign",
                Constants.ChoreConstants.CHOREKIDID, "" + parent.kidIds.get(0),
                Constants.ChoreConstants.CHORETITLE, title,
                Constants.ChoreConstants.CHOREAMOUNT, "1.5").optJSONObject("chore").optInt("id");
        api("POST", "/api/v1/toy/chore_done", null, "toy_serial_number", parent.serials.get(0), "chore_id", "" + id);
        return id;
    }

    /** Waits for the Notifications tab's list to show the given number of rows. */
    private static RecyclerView rows(HomeActivity home, int count) {
        // The view is null until the tab's fragment is attached, hence the check before the cast.
        // getChildCount counts attached row views, not adapter items, so this holds only while
        // every expected row fits on screen.
        waitUntil("notification rows", () -> home.findViewById(R.id.rv_notifications) != null
                && ((RecyclerView) home.findViewById(R.id.rv_notifications)).getChildCount() == count);
        return home.findViewById(R.id.rv_notifications);
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void notificationsListedNewestFirstAndChoreVerifiedFromRow() throws Exception {
        Parent parent = newParent(1);
        // Done in this order so the asserts prove newest first: Feed cat, done second, must be row
        // 0.
        doneChore(parent, "Make bed");
        int choreId = doneChore(parent, "Feed cat");
        HomeActivity home = login(parent);
        home.findViewById(R.id.tab_notifications).performClick();
        RecyclerView list = rows(home, 2);
        assertEquals("Feed cat - $1.50", text(list.getChildAt(0), R.id.notificationMessage));
        assertEquals("Make bed - $1.50", text(list.getChildAt(1), R.id.notificationMessage));
        assertEquals("Kid1 completed a chore", text(list.getChildAt(0), R.id.notificationTitle));
        assertTrue(rebindFirstRow(list).findViewById(R.id.dateTextView).isShown());

        // A verify that gets no reply, then one while offline, leave the button to try again.
        TextView verify = list.getChildAt(0).findViewById(R.id.verifyBtn);
        // The URL is a static field shared across tests, so it is restored in finally; otherwise a
        // failed wait would leave later tests on the unreachable address.
        String url = Constants.URLS.verification_Complete_Chores_goal;
        Constants.URLS.verification_Complete_Chores_goal = unreachable();
        try {
            verify.performClick();
            waitUntil("verify restored", () -> "Verify".equals(verify.getText().toString()) && verify.isEnabled());
        } finally {
            Constants.URLS.verification_Complete_Chores_goal = url;
        }
        // network returns the previous NetworkInfo, which is put back after the offline click.
        NetworkInfo online = network(null);
        verify.performClick();
        assertTrue("Verify".equals(verify.getText().toString()) && verify.isEnabled());
        network(online);
        verify.performClick();
        String savings = "Savings " + GenaricUtils.getFormatedPrice(1.5);
        // The kids come back first, then the kid's dashboard.
        waitUntil("home reload", () -> savings.equals(((TextView) home.findViewById(R.id.home_savings)).getText().toString())
                && MainStorageUtils.selectedKidData.getTotal().getTotal_savings() == 1.5);
        // Kept so the wait can tell when reopening the tab has replaced the fragment, making the
        // rows read next come from a fresh load.
        Object shown = home.getCurrentFragment();
        home.findViewById(R.id.tab_notifications).performClick();
        waitUntil("tab reopened", () -> home.getCurrentFragment() != shown);
        TextView again = rows(home, 2).getChildAt(0).findViewById(R.id.verifyBtn);
        assertEquals("Verified", again.getText().toString());
        assertFalse(again.isEnabled());
        // The server agrees: this listing holds only the chore that doneChore returned.
        JSONObject verified = parent.call("GET", "/api/v1/chores/listing?status=2&kid_id=" + parent.kidIds.get(0));
        assertEquals(1, verified.optJSONArray("chores").length());
        assertEquals(choreId, verified.optJSONArray("chores").optJSONObject(0).optInt("id"));
    }

    @Test
    public void noNotificationsShowsEmptyState() {
        HomeActivity home = login(newParent(1));
        home.findViewById(R.id.tab_notifications).performClick();
        waitUntil("empty state", () -> home.findViewById(R.id.tv_no_data) != null
                && home.findViewById(R.id.tv_no_data).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, home.findViewById(R.id.rv_notifications).getVisibility());
    }

    @Test
    public void pushMessageOpensHomeOnNotificationsTab() throws Exception {
        Parent parent = newParent(1);
        doneChore(parent, "Make bed");
        // Logged in for its effects, then finished, so the HomeActivity checked at the end is the
        // one started from the notification's intent.
        login(parent).finish();

        FirebaseMessageReceive service = Robolectric.buildService(FirebaseMessageReceive.class).create().get();
        service.onMessageReceived(new RemoteMessage.Builder("sender@gcm.googleapis.com")
                .addData("title", "Kid1 completed a chore").addData("description", "Make bed - $1.50").build());
        Application app = RuntimeEnvironment.getApplication();
        android.app.Notification shown = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotification(0);
        assertEquals("Kid1 completed a chore", shown.extras.getString(android.app.Notification.EXTRA_TITLE));
        assertEquals("Make bed - $1.50", shown.extras.getString(android.app.Notification.EXTRA_TEXT));

        // Sending the content PendingIntent acts as a tap; Robolectric records the activity start
        // instead of launching it.
        shown.contentIntent.send();
        Intent tap = shadowOf(app).getNextStartedActivity();
        assertEquals(HomeActivity.class.getName(), tap.getComponent().getClassName());
        assertEquals("1", tap.getStringExtra(Constants.isFromNotification));
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class, tap).setup().get();
        assertTrue(home.getCurrentFragment() instanceof NotificationFragment);
        assertEquals("Notifications", ((TextView) home.findViewById(R.id.home_title)).getText().toString());
        assertEquals("Make bed - $1.50", text(rows(home, 1).getChildAt(0), R.id.notificationMessage));
    }
}
