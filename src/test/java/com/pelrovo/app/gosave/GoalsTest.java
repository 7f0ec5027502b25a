/*
 * Robolectric tests for the Goals tab against the stub backend: seeding goals, listing current and
 * achieved goals, setting goals from the product list or as custom goals, and deleting a goal.
 * Goals are seeded with assign calls and funded by one-off allowances sent with added_to_goal=1.
 * Screens that Home or another screen starts are built from the started intent that next()
 * returns. goalsTab() waits for a new GoalMainFragment whose refresh has ended, and row() waits
 * for a titled row, so the assertions after them read loaded lists.
 */
package com.pelrovo.app.gosave;

import android.app.Dialog;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.pelrovo.app.gosave.activities.AddGoalActivity;
import com.pelrovo.app.gosave.activities.HomeActivity;
import com.pelrovo.app.gosave.activities.MessageActivity;
import com.pelrovo.app.gosave.activities.ProductListActivity;
import com.pelrovo.app.gosave.activities.SimpleFragmentActivity;
import com.pelrovo.app.gosave.fragment.goals.GoalMainFragment;
import com.pelrovo.app.gosave.fragment.goals.ProductListFragment;
import com.pelrovo.app.gosave.utils.SharedData;
import com.pelrovo.app.gosave.utils.MainStorageUtils;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;


import androidx.test.platform.app.InstrumentationRegistry;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The Goals tab, setting a goal (product or custom), deleting it. */
public class GoalsTest extends AppTest {

    @Test
    public void goalsTabShowsCurrentGoalWithProgressAndAchievedGoals() {
        Parent parent = newParent(1);
        String kid = "" + parent.kidIds.get(0);
        // Lego at 30, funded with 30 for the goal, is expected to end up among the achieved goals
        // before Bike is assigned.
        assign(parent, kid, "Lego", "30");
        parent.call("POST", "/api/v1/allowances/one_off", "kid_id", kid, "title", "Gift", "amount", "30", "added_to_goal", "1");
        assign(parent, kid, "Bike", "100");
        parent.call("POST", "/api/v1/allowances/one_off", "kid_id", kid, "title", "Gift", "amount", "25", "added_to_goal", "1");
        HomeActivity home = goalsTab(login(parent));

        View current = row(home, R.id.currentGoalRecyclerView, "Bike");
        assertEquals("$25.00", text(current, R.id.tv_saving));
        // Progress 25 is $25 saved of the $100 price.
        assertEquals(25, ((ProgressBar) current.findViewById(R.id.animate_progress_bar)).getProgress());
        View achieved = row(home, R.id.achievedRecyclerView, "Lego");
        assertEquals("$30.00", text(achieved, R.id.tv_saving));
        assertEquals(View.GONE, home.findViewById(R.id.currenGoalEmptyView).getVisibility());
        assertEquals(View.GONE, home.findViewById(R.id.achievedGoalEmptyView).getVisibility());
        // The add button stays hidden while a current goal exists.
        assertEquals(View.GONE, home.findViewById(R.id.home_add).getVisibility());
    }

    @Test
    public void setGoalFromProductListAndCustomGoal() throws Exception {
        Parent parent = newParent(1);
        HomeActivity home = goalsTab(login(parent));
        assertEquals(View.VISIBLE, home.findViewById(R.id.home_add).getVisibility());

        // Item 0 of the add sheet opens the product list.
        ProductListActivity list = Robolectric.buildActivity(ProductListActivity.class, add(home, 0, ProductListActivity.class)).setup().get();
        RecyclerView products = list.findViewById(R.id.rv_products);
        waitUntil("products", () -> products.getChildCount() > 0);
        // The stub backend's first product is expected to be "Mountain Bike".
        products.getChildAt(0).performClick();
        AddGoalActivity add = Robolectric.buildActivity(AddGoalActivity.class, next(list, AddGoalActivity.class)).setup().get();
        EditText name = add.findViewById(R.id.goalName);
        assertEquals("Mountain Bike", name.getText().toString());
        // For a product goal neither the name nor the amount can be edited.
        assertFalse(name.isFocusable() || add.findViewById(R.id.amount).isEnabled());
        submit(home, add);
        row(home, R.id.currentGoalRecyclerView, "Mountain Bike");

        // After this gift for the goal, the test expects the add button to come back.
        parent.call("POST", "/api/v1/allowances/one_off", "kid_id", "" + parent.kidIds.get(0), "title", "Gift", "amount", "120", "added_to_goal", "1");
        // Tapping the tab again makes a new fragment, so the lists reload.
        goalsTab(home);
        assertEquals(View.VISIBLE, home.findViewById(R.id.home_add).getVisibility());
        add = custom(home);
        // The brand row is hidden for a custom goal.
        assertEquals(View.GONE, add.findViewById(R.id.brandLayout).getVisibility());
        pickPhoto(add, R.id.goalImage);
        submit(home, add);
        View goal = row(home, R.id.currentGoalRecyclerView, "Telescope");
        // pickAmount(40, 0) is shown as "$40.00".
        assertEquals("$40.00", text(goal, R.id.tv_total_amount));

        // The product list in SimpleFragmentActivity, rotated, then closed with back.
        SharedData.getInstance().setSelectedFragment(new ProductListFragment());
        // The activity is expected to show the fragment put into SharedData before it is built.
        ActivityController<SimpleFragmentActivity> simple = Robolectric.buildActivity(SimpleFragmentActivity.class).setup();
        // recreate() rebuilds the activity, as a rotation does.
        simple.recreate();
        simple.get().onBackPressed();
        assertTrue(simple.get().isFinishing());
    }

    @Test
    public void customGoalWithoutPhotoIsRefused() {
        Parent parent = newParent(1);
        HomeActivity home = goalsTab(login(parent));
        AddGoalActivity add = custom(home);
        add.findViewById(R.id.add).performClick();

        Dialog alert = ShadowDialog.getLatestDialog();
        assertEquals("Please select goal image", ((TextView) alert.findViewById(android.R.id.message)).getText().toString());
        // The refusal must start no screen, and the backend must hold no current goal.
        assertNull(shadowOf(add).getNextStartedActivity());
        assertFalse(parent.call("GET", "/api/v1/goals/current_goal?kid_id=" + parent.kidIds.get(0)).optBoolean("success"));
    }

    @Test
    public void deleteCurrentGoal() {
        Parent parent = newParent(1);
        assign(parent, "" + parent.kidIds.get(0), "Bike", "100");
        HomeActivity home = goalsTab(login(parent));
        row(home, R.id.currentGoalRecyclerView, "Bike").performLongClick();
        // Row 0 of the long-press sheet deletes the goal.
        sheetRow(0);

        // The kid data stored in MainStorageUtils must also lose its goal, not just the screen.
        waitUntil("goal deleted", () -> home.findViewById(R.id.currenGoalEmptyView).getVisibility() == View.VISIBLE
                && home.findViewById(R.id.home_add).getVisibility() == View.VISIBLE
                && MainStorageUtils.selectedKidData.getGoal() == null);
        assertFalse(parent.call("GET", "/api/v1/goals/current_goal?kid_id=" + parent.kidIds.get(0)).optBoolean("success"));
    }

    private static void assign(Parent parent, String kid, String title, String price) {
        // Registration fails the test at once if the backend refuses the goal.
        assertTrue(parent.call("POST", "/api/v1/goals/assign", "goal[kid_id]", kid, "product[title]", title,
                "product[price]", price).optBoolean("success"));
    }

    private static HomeActivity goalsTab(HomeActivity home) {
        // The old fragment is kept so that the wait cannot pass on the instance that was already
        // showing.
        Fragment before = home.getCurrentFragment();
        home.findViewById(R.id.tab_goals).performClick();
        // Waiting for the refresh to end makes sure the lists have loaded.
        waitUntil("goals tab", () -> home.getCurrentFragment() != before && home.getCurrentFragment() instanceof GoalMainFragment
                && !((SwipeRefreshLayout) home.findViewById(R.id.swipeRefreshLayout)).isRefreshing());
        return home;
    }

    /** Taps the tab's add button and the sheet's item at the given index. */
    private static Intent add(HomeActivity home, int item, Class<?> type) {
        home.findViewById(R.id.home_add).performClick();
        sheetRow(item);
        return next(home, type);
    }

    /** Opens a custom goal and fills its name and, with the amount picker, 40 as its amount. */
    private static AddGoalActivity custom(HomeActivity home) {
        // Item 1 of the add sheet opens a custom goal.
        AddGoalActivity add = Robolectric.buildActivity(AddGoalActivity.class, add(home, 1, AddGoalActivity.class)).setup().get();
        ((EditText) add.findViewById(R.id.goalName)).setText("Telescope");
        pickAmount(add, 40, 0);
        return add;
    }

    /** Taps Add, checks the message screen and comes back to Home, as the message screen does. */
    private static void submit(HomeActivity home, AddGoalActivity add) {
        add.findViewById(R.id.add).performClick();
        // The message screen is built from AddGoalActivity's started intent to check its text.
        MessageActivity message = Robolectric.buildActivity(MessageActivity.class, next(add, MessageActivity.class)).setup().get();
        assertEquals("Goal set!", ((TextView) message.findViewById(R.id.message)).getText().toString());
        // Pausing and resuming Home stands in for the return that the message screen makes.
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(home);
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(home);
    }

    /** Waits for the list's row with the given title. */
    private static View row(HomeActivity home, int list, String title) {
        View[] found = new View[1];
        waitUntil(title, () -> {
            RecyclerView rv = home.findViewById(list);
            for (int i = 0; rv != null && i < rv.getChildCount(); i++) {
                // The last matching child wins, and a match from an earlier poll is kept.
                if (title.equals(text(rv.getChildAt(i), R.id.tv_goal_title))) {
                    found[0] = rv.getChildAt(i);
                }
            }
            // A row is returned only once its list is visible.
            return found[0] != null && rv.isShown();
        });
        return found[0];
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }
}
