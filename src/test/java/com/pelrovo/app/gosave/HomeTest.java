/*
 * Drives the Home screen against server state that each test first builds through Parent.call,
 * then logs in and checks what HomeActivity shows. Most checks rest on texts(), which flattens
 * every visible label under the home container into one string, and on waitFor, which waits until
 * all expected labels appear in it. The tests cover the dashboard totals and pull-to-refresh,
 * switching kid from the header list and from the circle layout, logging out, and the empty state
 * for a parent without kids.
 */
package com.pelrovo.app.gosave;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.pelrovo.app.gosave.activities.HomeActivity;
import com.pelrovo.app.gosave.activities.LoginActivity;
import com.pelrovo.app.gosave.fragment.HomeFragment;
import com.pelrovo.app.gosave.fragment.chores.ChoresMainFragment;
import com.pelrovo.app.gosave.utils.Constants;
import com.pelrovo.app.gosave.utils.MainStorageUtils;

import org.junit.Test;
import org.robolectric.Robolectric;


import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The Home dashboard, switching kids, logging out; and Home with no kid. */
public class HomeTest extends AppTest {

    /** The visible texts under a view, each followed by "|". */
    private static String texts(View v) {
        // An invisible view returns before its children are visited, so anything inside a hidden
        // container is left out as well, even if its own visibility is VISIBLE.
        if (v.getVisibility() != View.VISIBLE) {
            return "";
        }
        // Each label ends in "|", so labels "Feed" and "dog" in a row give "Feed|dog|", and a
        // search for "Feed dog" cannot match across two separate labels.
        StringBuilder s = new StringBuilder(v instanceof TextView ? ((TextView) v).getText() + "|" : "");
        // A view that is not a ViewGroup fails the loop condition at once, so a leaf adds only its
        // own text.
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            s.append(texts(((ViewGroup) v).getChildAt(i)));
        }
        return s.toString();
    }

    private static void waitFor(HomeActivity home, String... shown) {
        waitUntil(String.join(", ", shown), () -> {
            // The tree is flattened again on each evaluation of the condition, so labels that load
            // after the call started are still seen.
            String all = texts(home.findViewById(R.id.home_container));
            // Every label must be present at the same time; one missing label returns false and
            // the wait goes on.
            for (String each : shown) {
                if (!all.contains(each)) {
                    return false;
                }
            }
            return true;
        });
    }

    private static String text(HomeActivity home, int id) {
        return ((TextView) home.findViewById(id)).getText().toString();
    }

    private static void tab(HomeActivity home, int id, Class<?> shown) {
        home.findViewById(id).performClick();
        // The click alone does not prove the switch happened; the wait ends only when the
        // activity's current fragment is an instance of the given class.
        waitUntil(shown.getSimpleName(), () -> shown.isInstance(home.getCurrentFragment()));
    }

    /**
     * kid is an index into p.kidIds, not a kid id; the returned chore id comes from optInt, which
     * gives 0 when the reply lacks an id.
     */
    private static int assign(Parent p, int kid, String title, String amount) {
        return p.call("POST", "/api/v1/chores/assign", "chore[kid_id]", "" + p.kidIds.get(kid),
                "chore[title]", title, "chore[amount]", amount).optJSONObject("chore").optInt("id");
    }

    @Test
    public void dashboardShowsSelectedKidAndPullToRefreshReloads() throws Exception {
        Parent p = newParent(2);
        String kid = "" + p.kidIds.get(0);
        // The first chore's id is kept so it can be marked done on the toy and then verified,
        // which leaves "Feed dog" as the only open chore.
        int washed = assign(p, 0, "Wash car", "5");
        assign(p, 0, "Feed dog", "3");
        p.call("POST", "/api/v1/toy/chore_done", "toy_serial_number", p.serials.get(0), "chore_id", "" + washed);
        // Expected totals: the verified $5 chore goes to savings because added_to_goal is 0, and
        // the $2 gift with added_to_goal 1 should fill the $2 Ball goal. That gives savings of
        // $5.00, one chore done and one goal reached, with Bike left as the open goal.
        p.call("POST", "/api/v1/chores/verify", "kid_id", kid, "chore_id", "" + washed, "added_to_goal", "0");
        p.call("POST", "/api/v1/goals/assign", "goal[kid_id]", kid, "product[title]", "Ball", "product[price]", "2");
        p.call("POST", "/api/v1/allowances/one_off", "kid_id", kid, "title", "Gift", "amount", "2", "added_to_goal", "1");
        p.call("POST", "/api/v1/goals/assign", "goal[kid_id]", kid, "product[title]", "Bike", "product[price]", "50");

        HomeActivity home = login(p);
        waitFor(home, "Feed dog", "Bike");
        assertEquals("Kid1", text(home, R.id.home_title));
        assertEquals("$5.00", text(home, R.id.savings));
        assertEquals("1", text(home, R.id.choresDone));
        assertEquals("1", text(home, R.id.goalAcheived));
        // The verified chore must no longer appear among the listed chores.
        assertFalse(texts(home.findViewById(R.id.home_container)).contains("Wash car"));

        assign(p, 0, "Tidy room", "1");
        // Savings should grow only by this $4 one-off, which is not sent to a goal: 5 + 4 gives
        // the $9.00 that is waited for after the refresh.
        p.call("POST", "/api/v1/allowances/one_off", "kid_id", kid, "title", "Pocket", "amount", "4", "added_to_goal", "0");
        pull(home.findViewById(R.id.swipeRefreshLayout));
        waitFor(home, "Tidy room", "$9.00");
    }

    @Test
    public void switchingKidFromHeaderAndCircleReloadsForThatKid() {
        Parent p = newParent(2);
        assign(p, 0, "Sweep", "1");
        assign(p, 1, "Dust", "2");
        // Only the second kid gets money, so the savings label tells the kids apart: $0.00 for the
        // first and $7.00 for the second.
        p.call("POST", "/api/v1/allowances/one_off", "kid_id", "" + p.kidIds.get(1), "title", "Gift", "amount", "7", "added_to_goal", "0");

        HomeActivity home = login(p);
        waitFor(home, "Sweep", "$0.00");
        RecyclerView kids = home.findViewById(R.id.home_kids);
        // Child 1 of the header list is taken to be the second kid.
        kids.getChildAt(1).performClick();
        waitFor(home, "Dust", "$7.00");
        assertEquals("Kid2", text(home, R.id.home_title));

        // On the Chores tab the header list reloads that tab ("kidSelected").
        tab(home, R.id.tab_chores, ChoresMainFragment.class);
        waitFor(home, "Dust");
        // On this tab, clicking the first header item must reload the chores shown for that kid.
        kids.getChildAt(0).performClick();
        waitFor(home, "Sweep");

        tab(home, R.id.tab_home, HomeFragment.class);
        waitFor(home, "Sweep", "$0.00");
        ((ViewGroup) home.findViewById(R.id.circular_layout)).getChildAt(1).performClick();
        waitFor(home, "Dust", "$7.00");
        assertEquals("Kid2", text(home, R.id.home_title));
        // Besides the screen, the selected kid saved in storage must now be the second kid.
        assertEquals(p.kidIds.get(1).intValue(), MainStorageUtils.getSelectedKid(home).getId());
    }

    @Test
    public void logOutOpensLoginClearsUserAndEndsTheSession() {
        Parent p = newParent(2);
        HomeActivity home = login(p);
        // A second client built only from the token, client and uid that the app stored lets the
        // test check the server session directly.
        Parent app = new Parent();
        app.token = MainStorageUtils.getDataFromDefaultSharedPref(home, Constants.TOKEN);
        app.client = MainStorageUtils.getDataFromDefaultSharedPref(home, Constants.CLIENT);
        app.uid = MainStorageUtils.getDataFromDefaultSharedPref(home, Constants.UID);
        assertTrue(app.call("GET", "/api/v1/parents/profile").optBoolean("success"));

        home.findViewById(R.id.home_logout).performClick();
        Intent login = next(home, LoginActivity.class);
        int cleared = Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK;
        // Only these two flags are compared, so other flags on the intent do not fail the test.
        assertEquals(cleared, login.getFlags() & cleared);
        assertTrue(home.isFinishing());
        LoginActivity screen = Robolectric.buildActivity(LoginActivity.class, login).setup().get();
        assertTrue(screen.findViewById(R.id.et_email).isShown());
        assertNull(MainStorageUtils.getLogedInUser(home));
        assertNull(MainStorageUtils.getSelectedKid(home));
        // The same stored credentials must be refused after logout, which shows the session ended
        // on the server and not just on the device.
        assertFalse(app.call("GET", "/api/v1/parents/profile").optBoolean("success"));
    }

    @Test
    public void noKidShowsEmptyState() {
        HomeActivity home = login(newParent(0));
        // With zero kids, the header, the circle layout and the totals show the placeholders
        // asserted here; the savings placeholder is written "$ 0.00", with a space after the
        // dollar sign.
        assertEquals("No Kid Found", text(home, R.id.home_title));
        assertEquals("0", text(home, R.id.choresDone));
        assertEquals("$ 0.00", text(home, R.id.savings));
        assertEquals("0", text(home, R.id.goalAcheived));
        assertEquals(0, ((ViewGroup) home.findViewById(R.id.circular_layout)).getChildCount());
        assertEquals(0, ((RecyclerView) home.findViewById(R.id.home_kids)).getChildCount());
    }
}
