/*
 * Robolectric tests of HomeActivity's Allowances tab. Tab 0 lists transactions, tab 1 lists
 * recurring allowances and tab 2 holds suggestions. Data is usually set up through parent.call
 * against the API, and the UI is then driven through views. Lists are read with texts(), which
 * keeps only the shown title or amount views of the laid-out rows. Sending screens are built from
 * the Intent returned by next(). Home is paused while they run and resumed afterwards, so the
 * reload on resume can be checked. Results are confirmed on screen and again by reading the kid's
 * savings back from the API.
 */
package com.pelrovo.app.gosave;

import android.app.Activity;
import android.content.DialogInterface;
import android.net.NetworkInfo;
import android.os.Looper;
import android.support.design.widget.TabLayout;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.dpro.widgets.WeekdaysPicker;
import com.pelrovo.app.gosave.activities.AddOneOffAllowanceActivity;
import com.pelrovo.app.gosave.activities.AddRecurringActivity;
import com.pelrovo.app.gosave.activities.HomeActivity;
import com.pelrovo.app.gosave.activities.MessageActivity;
import com.pelrovo.app.gosave.fragment.SuccessFragment;
import com.pelrovo.app.gosave.fragment.allowances.AllowancesMainFragment;
import com.pelrovo.app.gosave.fragment.allowances.SuggestionsAllowanceFragment;
import com.pelrovo.app.gosave.utils.Constants;

import androidx.test.platform.app.InstrumentationRegistry;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowListPopupWindow;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The Allowances tab, sending one-off and recurring allowances, suggestions.
 * A phone-sized screen, so that the lists show all their rows. */
@Config(qualifiers = "w360dp-h740dp")
public class AllowancesTest extends AppTest {

    @Test
    public void transactionsAreListedAndSearched() {
        Parent parent = newParent(1);
        HomeActivity home = openAllowances(parent);
        View empty = home.findViewById(R.id.transaactionsEmptyView);
        // The empty view must show before anything is sent, so the later checks see it hidden
        // because rows exist.
        waitUntil("empty view", empty::isShown);
        // These sends go to the API directly, so the list shows them only after the search below
        // makes it load again.
        sendOneOff(parent, "Birthday", "10");
        sendOneOff(parent, "Ice cream", "2.5");
        EditText search = home.findViewById(R.id.searchField);
        // "birth" matches "Birthday" despite the capital B, so the search ignores case.
        search.setText("birth");
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        RecyclerView list = home.findViewById(R.id.rv_transactions);
        waitUntil("search result", () -> texts(list, R.id.transactionTitle).equals(Arrays.asList("Birthday")));
        // The amount sent as "10" is shown as "$10.00".
        assertTrue(!empty.isShown() && texts(list, R.id.amount).equals(Arrays.asList("$10.00")));
        home.findViewById(R.id.closeBtn).performClick();
        // Closing the search clears the field and brings back the whole list, newest first: Ice
        // cream was sent after Birthday.
        waitUntil("whole list", () -> texts(list, R.id.transactionTitle).equals(Arrays.asList("Ice cream", "Birthday")));
        assertEquals("", search.getText().toString());
        assertTrue(rebindFirstRow(list).findViewById(R.id.dateTextView).isShown());
    }

    @Test
    public void recurringAllowancesAreListedAndSearched() {
        Parent parent = newParent(1);
        // The schedule is seven days with Sunday first, so "1111111" is every day and "1000001" is
        // Sunday and Saturday.
        parent.call("POST", "/api/v1/allowances/recurring", "kid_id", "" + parent.kidIds.get(0),
                "title", "Pocket money", "amount", "2", "schedule", "1111111");
        parent.call("POST", "/api/v1/allowances/recurring", "kid_id", "" + parent.kidIds.get(0),
                "title", "Weekend treat", "amount", "5", "schedule", "1000001");
        HomeActivity home = openAllowances(parent);
        // Tab 1 holds the recurring allowances.
        clickTab(home, 1);
        RecyclerView list = home.findViewById(R.id.dailyRecyclerView);
        waitUntil("recurring list", () -> texts(list, R.id.title).equals(Arrays.asList("Pocket money", "Weekend treat")));
        assertEquals(Arrays.asList("$2.00", "$5.00"), texts(list, R.id.amount));
        EditText search = home.findViewById(R.id.searchField);
        search.setText("week");
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        waitUntil("search result", () -> texts(list, R.id.title).equals(Arrays.asList("Weekend treat")));
        home.findViewById(R.id.closeBtn).performClick();
        // After the search is closed, both allowances come back.
        waitUntil("whole list", () -> texts(list, R.id.title).size() == 2);
        // The first row is the section header row, which has no title of its own, so texts()
        // leaves it out.
        assertTrue(rebindFirstRow(list).findViewById(R.id.headerText).isShown());
    }

    @Test
    public void oneOffAllowanceIsSent() {
        Parent parent = newParent(1);
        HomeActivity home = openAllowances(parent);
        home.findViewById(R.id.home_add).performClick();
        Activity add = Robolectric.buildActivity(AddOneOffAllowanceActivity.class,
                next(home, AddOneOffAllowanceActivity.class)).setup().get();
        // Pausing home here means the resume below runs the same reload the app runs when the
        // sending screen closes.
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(home);
        ((EditText) add.findViewById(R.id.reason)).setText("Good report");
        pickAmount(add, 12, 50);
        // pickAmount's whole and hundredths parts, 12 and 50, show as "12.50".
        assertEquals("12.50", ((TextView) add.findViewById(R.id.amount)).getText().toString());
        add.findViewById(R.id.add).performClick();
        pressOk();
        Activity message = Robolectric.buildActivity(MessageActivity.class, next(add, MessageActivity.class)).setup().get();
        assertEquals("Amount Sent!", ((TextView) message.findViewById(R.id.message)).getText().toString());
        // The kid's savings are read back from the API, so this checks what the server stored and
        // not only what the screen says.
        assertEquals(12.5, kid(parent).optDouble("savings"), 0.001);

        InstrumentationRegistry.getInstrumentation().callActivityOnResume(home);
        RecyclerView list = home.findViewById(R.id.rv_transactions);
        // The reload on resume brings the new transaction into the list.
        waitUntil("list reload", () -> texts(list, R.id.transactionTitle).equals(Arrays.asList("Good report")));
        TextView savings = home.findViewById(R.id.home_savings);
        waitUntil("savings in header", () -> "Savings $12.50".equals(savings.getText().toString()));
    }

    @Test
    public void oneOffAllowanceWithEmptyFieldsIsRefused() throws Exception {
        Parent parent = newParent(1);
        HomeActivity home = openAllowances(parent);
        home.findViewById(R.id.home_add).performClick();
        Activity add = Robolectric.buildActivity(AddOneOffAllowanceActivity.class,
                next(home, AddOneOffAllowanceActivity.class)).setup().get();
        ((EditText) add.findViewById(R.id.reason)).setText("Good report");
        // No amount has been picked, so sending is refused before any request.
        add.findViewById(R.id.add).performClick();
        assertEquals("Fields must be filled", ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString());
        // Add stays enabled after a refusal so the user can correct the form and try again.
        assertTrue(add.findViewById(R.id.add).isEnabled());
        // A send that gets no reply, then one while offline: each alerts and leaves Add enabled.
        pickAmount(add, 1, 0);
        String url = Constants.URLS.allowances_OneOff;
        // Pointing the static URL at an address that gives no reply makes the request fail. The
        // finally block restores the URL so that later tests reach the real one.
        Constants.URLS.allowances_OneOff = unreachable();
        try {
            add.findViewById(R.id.add).performClick();
            waitUntil("failure", () -> Constants.GenericErrorMsg.equals(((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString()));
        } finally {
            Constants.URLS.allowances_OneOff = url;
        }
        assertTrue(add.findViewById(R.id.add).isEnabled());
        // network(null) takes the device offline and returns the previous network info.
        network(null);
        add.findViewById(R.id.add).performClick();
        assertEquals(Constants.verifyYourConnection, ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString());
        assertTrue(add.findViewById(R.id.add).isEnabled());
        // None of the three attempts reached the server, so savings are still 0.
        assertEquals(0, kid(parent).optDouble("savings"), 0.001);
    }

    @Test
    public void recurringAllowanceOnChosenWeekdaysIsListed() throws Exception {
        Parent parent = newParent(1);
        HomeActivity home = openAllowances(parent);
        clickTab(home, 1);
        home.findViewById(R.id.home_add).performClick();
        Activity add = Robolectric.buildActivity(AddRecurringActivity.class,
                next(home, AddRecurringActivity.class)).setup().get();
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(home);
        ((EditText) add.findViewById(R.id.reason)).setText("Swimming");
        pickAmount(add, 3, 0);
        ViewGroup days = add.findViewById(R.id.weekdays);
        // Children 1 and 3 of the weekday picker are chosen, and they come back as days 2 and 4 at
        // the end.
        days.getChildAt(1).performClick();
        days.getChildAt(3).performClick();
        // A send that gets no reply, then one while offline, leave Add enabled for another try.
        String url = Constants.URLS.allowances_Recurring;
        Constants.URLS.allowances_Recurring = unreachable();
        try {
            add.findViewById(R.id.add).performClick();
            // Add becoming enabled again is the sign that the failed request has finished.
            waitUntil("failure", () -> add.findViewById(R.id.add).isEnabled());
        } finally {
            Constants.URLS.allowances_Recurring = url;
        }
        NetworkInfo online = network(null);
        add.findViewById(R.id.add).performClick();
        // The offline check runs before any request, so Add is enabled again at once.
        assertTrue(add.findViewById(R.id.add).isEnabled());
        // The saved network info puts the device back online for the real send.
        network(online);
        add.findViewById(R.id.add).performClick();
        pressOk();
        Activity message = Robolectric.buildActivity(MessageActivity.class, next(add, MessageActivity.class)).setup().get();
        assertEquals("Amount Sent!", ((TextView) message.findViewById(R.id.message)).getText().toString());

        InstrumentationRegistry.getInstrumentation().callActivityOnResume(home);
        RecyclerView list = home.findViewById(R.id.dailyRecyclerView);
        waitUntil("recurring list", () -> texts(list, R.id.title).equals(Arrays.asList("Swimming")));
        // Child 0 is the section header row, so the Swimming allowance is child 1.
        WeekdaysPicker picker = list.getChildAt(1).findViewById(R.id.weekdays);
        assertEquals(Arrays.asList(2, 4), picker.getSelectedDays());
    }

    @Test
    public void suggestionIsSentToSavings() {
        Parent parent = newParent(1);
        sendOneOff(parent, "Ice cream", "3.25");
        // Newer suggestions come first, so Ice cream is the third row of the full list.
        sendOneOff(parent, "Movie night", "4.25");
        sendOneOff(parent, "Rake leaves", "3.10");
        HomeActivity home = openAllowances(parent);
        // With nothing typed, the drop-down lists all three suggestions, and the last one is Ice
        // cream.
        SuggestionsAllowanceFragment suggestions = pickSuggestion(home, "");
        // Row 0 of the sheet sends the suggestion to savings.
        pickSheetRow(home, 0);
        waitUntil("success", () -> suggestions.getChildFragmentManager().findFragmentById(R.id.cont_fragment) instanceof SuccessFragment);
        // 3.25 + 4.25 + 3.10 = 10.60 was already saved, and the suggestion adds 3.25, which gives
        // 13.85.
        assertEquals("Savings $13.85", ((TextView) home.findViewById(R.id.home_savings)).getText().toString());
        assertEquals(13.85, kid(parent).optDouble("savings"), 0.001);
        // Leaving the tab at once: the success screen's delayed step finds no screen to change.
        home.findViewById(R.id.tab_home).performClick();
        // Two seconds of idling run the success screen's delayed step; the test passes if nothing
        // throws.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    }

    @Test
    public void suggestionIsSentToTheGoal() {
        Parent parent = newParent(1);
        sendOneOff(parent, "Ice cream", "3.25");
        parent.call("POST", "/api/v1/goals/assign", "goal[kid_id]", "" + parent.kidIds.get(0),
                "product[title]", "Bike", "product[price]", "100");
        // The newer suggestion comes first in the full list; typing leaves Ice cream alone.
        sendOneOff(parent, "Movie night", "4.25");
        HomeActivity home = openAllowances(parent);
        pickSuggestion(home, "ice");
        // Row 1 of the sheet sends the suggestion to the kid's goal.
        pickSheetRow(home, 1);
        waitUntil("toast", () -> "Allowance added to goal".equals(ShadowToast.getTextOfLatestToast()));
        // The goal takes the 3.25, so savings stay at 3.25 + 4.25 = 7.50.
        assertEquals("Savings $7.50", ((TextView) home.findViewById(R.id.home_savings)).getText().toString());
        // The current goal's saving must hold exactly the sent suggestion.
        assertEquals(3.25, parent.call("GET", "/api/v1/goals/current_goal?kid_id=" + parent.kidIds.get(0))
                .optJSONObject("goal").optDouble("saving"), 0.001);
    }

    /** Signs in and opens the Allowances tab, whose "All" list has loaded. */
    private static HomeActivity openAllowances(Parent parent) {
        HomeActivity home = login(parent);
        home.findViewById(R.id.tab_allowances).performClick();
        // Waiting until the list exists and its refresh indicator stops means the "All" list has
        // finished loading.
        waitUntil("transactions", () -> home.findViewById(R.id.rv_transactions) != null
                && !((SwipeRefreshLayout) home.findViewById(R.id.swipeRefreshLayout)).isRefreshing());
        return home;
    }

    private static void clickTab(HomeActivity home, int position) {
        // The TabLayout's child 0 is the strip that holds the tab views, so the position indexes
        // the tabs.
        TabLayout tabs = home.findViewById(R.id.tabs);
        ((ViewGroup) tabs.getChildAt(0)).getChildAt(position).performClick();
        // Idling lets the tab switch and its fragment change take effect before the caller looks
        // for views.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Opens Suggestions, waits for them, types into the title and picks the drop-down's last
     * row, Ice cream. */
    private static SuggestionsAllowanceFragment pickSuggestion(HomeActivity home, String typed) {
        clickTab(home, 2);
        SuggestionsAllowanceFragment suggestions = (SuggestionsAllowanceFragment)
                ((AllowancesMainFragment) home.getCurrentFragment()).getCurrentFragment();
        AutoCompleteTextView title = home.findViewById(R.id.ed_title);
        // The title's adapter fills only after the suggestions arrive.
        waitUntil("suggestions", () -> title.getAdapter() != null && title.getAdapter().getCount() > 0);
        title.setText(typed);
        // The index of the last row is taken after the text is typed, so it counts the rows the
        // typed text leaves.
        int last = title.getAdapter().getCount() - 1;
        // A touch on the field opens the drop-down, which is then read as the newest
        // ListPopupWindow.
        title.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        shadowOf(Looper.getMainLooper()).idle();
        ListView rows = ShadowListPopupWindow.getLatestListPopupWindow().getListView();
        rows.performItemClick(rows.getChildAt(last), last, 0);
        assertEquals("Ice cream", title.getText().toString());
        // Picking Ice cream splits its 3.25 into the whole part "3" and the cents "25".
        assertEquals("3", ((TextView) home.findViewById(R.id.tv_value_whole)).getText().toString());
        assertEquals("25", ((TextView) home.findViewById(R.id.tv_value_decimal)).getText().toString());
        return suggestions;
    }

    private static void pickSheetRow(HomeActivity home, int row) {
        home.findViewById(R.id.home_add).performClick();
        sheetRow(row);
    }

    private static void pressOk() {
        // The wait looks for the success alert in particular, since an earlier dialog may still be
        // the latest.
        waitUntil("success dialog", () -> ShadowDialog.getLatestDialog() instanceof AlertDialog
                && ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString().contains("successfully"));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    /** The shown texts of the given id in the list's rows. */
    private static List<String> texts(RecyclerView list, int id) {
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView text = list.getChildAt(i).findViewById(id);
            // Only shown views count, so texts hidden in a row are left out.
            if (text.isShown()) {
                texts.add(text.getText().toString());
            }
        }
        return texts;
    }

    private static void sendOneOff(Parent parent, String title, String amount) {
        // added_to_goal "0" makes each one-off send count toward savings, as the savings totals
        // above rely on.
        parent.call("POST", "/api/v1/allowances/one_off", "kid_id", "" + parent.kidIds.get(0),
                "title", title, "amount", amount, "added_to_goal", "0");
    }

    private static JSONObject kid(Parent parent) {
        // Reads the kid back from the API; the tests take savings from its "kid" object.
        return parent.call("GET", "/api/v1/kids?kid_id=" + parent.kidIds.get(0)).optJSONObject("kid");
    }
}
