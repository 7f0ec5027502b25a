/*
 * Runs the signed-in screen: onCreate wires the header and tabs, then shows a first tab, and
 * getProfileData loads the parent and kid list, has parseProfile settle the selected kid, and then
 * calls getKidData for that kid's dashboard. Loaded data lives in static MainStorageUtils fields
 * (kidLists, selected kid, selectedKidData, homeContext) and in stored preferences, so the tab
 * fragments read it from there, and they learn of changes through the local broadcasts sent by
 * sendMessage. One-shot SharedData flags let callers tune the next load, and any UPDATE_PROFILE
 * broadcast, KIDSCHANGE result or refreshRequired resume starts a reload. Each request goes
 * through signedRequest with the stored session headers, and each reply's headers are saved back
 * before its body is read.
 */
package com.pelrovo.app.gosave.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.kennyc.bottomsheet.BottomSheet;
import com.kennyc.bottomsheet.BottomSheetListener;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.builder.Builders;
import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.Response;
import com.pelrovo.app.gosave.R;
import com.pelrovo.app.gosave.adapters.ChildHorizontalAdapter;
import com.pelrovo.app.gosave.fragment.HomeFragment;
import com.pelrovo.app.gosave.fragment.NotificationFragment;
import com.pelrovo.app.gosave.fragment.allowances.AllowancesMainFragment;
import com.pelrovo.app.gosave.fragment.allowances.RecurranceAllowanceFragment;
import com.pelrovo.app.gosave.fragment.allowances.SuggestionsAllowanceFragment;
import com.pelrovo.app.gosave.fragment.chores.ChoresMainFragment;
import com.pelrovo.app.gosave.fragment.chores.CurrentChoresFragment;
import com.pelrovo.app.gosave.fragment.chores.TrendingChoresFragment;
import com.pelrovo.app.gosave.fragment.goals.GoalMainFragment;
import com.pelrovo.app.gosave.listeners.ChangeFragment;
import com.pelrovo.app.gosave.listeners.OnHorizontalKidClickListener;
import com.pelrovo.app.gosave.models.Chore;
import com.pelrovo.app.gosave.models.Kid;
import com.pelrovo.app.gosave.models.KidProfileMain;
import com.pelrovo.app.gosave.utils.AlertUtils;
import com.pelrovo.app.gosave.utils.Constants;
import com.pelrovo.app.gosave.utils.GenaricUtils;
import com.pelrovo.app.gosave.utils.MainStorageUtils;
import com.pelrovo.app.gosave.utils.NetworkUtil;
import com.pelrovo.app.gosave.utils.SharedData;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

/**
 * The hub after sign-in: a header (title, add button, the selected kid's savings, the kid list,
 * profile and log out), one fragment container and five tabs. It loads the parent's kids and the
 * selected kid's dashboard, and tells the tabs through local broadcasts when either changes.
 */
public class HomeActivity extends AppCompatActivity implements ChangeFragment, OnHorizontalKidClickListener, View.OnClickListener, BottomSheetListener {

    /**
     * Request code of SetupKidActivity, started from HomeFragment or the add button on Home.
     */
    public static final int KIDSCHANGE = 1002;

    /**
     * Header views, bound in initView. setKidInHeaderData and setHeadertitle dereference them, so
     * neither may run before initView has run in onCreate.
     */
    TextView tvTitle, tvSavings, btnAdd;
    RecyclerView rvKids;
    /**
     * Holds the list it was last given: the cached kidLists at start, then the list each
     * parseProfile call passes to setKids.
     */
    ChildHorizontalAdapter kidAdapter;
    // The chore whose sheet openButtonSheet showed.
    private Chore sheetChore;

    @Override
    protected void attachBaseContext(Context newBase) {
        // The Calligraphy wrapper lets views inflated by this activity pick up the configured
        // fonts.
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //To make activity in full screen mode
        getWindow()
                .addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_home);
        // Static reference to this screen, cleared in onDestroy only while it still points here.
        MainStorageUtils.homeContext = this;
        // Must precede changeFragment below. initView fills the header from the stored selected
        // kid; no fragment is in the container yet, so the title is not set there.
        initView();
        // Any UPDATE_PROFILE broadcast makes mMessageReceiver reload the profile; onDestroy
        // unregisters it.
        LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceiver,
                new IntentFilter(Constants.UPDATE_PROFILE));
        // The first tab is chosen below, so the first load must not switch it.
        SharedData.getInstance().setGoToHome(false);
        // A tap on a push notification opens the Notifications tab, anything else Home. Home's
        // onResume loads the parent and the kids itself (setHomeData), so only the other tab needs
        // the load here.
        if ("1".equals(getIntent().getStringExtra(Constants.isFromNotification))) {
            changeFragment(new NotificationFragment());
            getProfileData();
        } else {
            changeFragment(new HomeFragment());
        }
    }

    /**
     * Shows the cached kid list and stored selection at once, so the header has content before the
     * network reload replaces it.
     */
    private void initView() {
        tvTitle = findViewById(R.id.home_title);
        tvSavings = findViewById(R.id.home_savings);
        btnAdd = findViewById(R.id.home_add);
        rvKids = findViewById(R.id.home_kids);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        layoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        rvKids.setLayoutManager(layoutManager);
        kidAdapter = new ChildHorizontalAdapter(this, this);
        kidAdapter.setKids(MainStorageUtils.kidLists);
        rvKids.setAdapter(kidAdapter);
        setKidInHeaderData(MainStorageUtils.getSelectedKid(this));

        btnAdd.setOnClickListener(this);
        findViewById(R.id.home_profile).setOnClickListener(this);
        findViewById(R.id.home_logout).setOnClickListener(this);
        findViewById(R.id.tab_home).setOnClickListener(this);
        findViewById(R.id.tab_chores).setOnClickListener(this);
        findViewById(R.id.tab_goals).setOnClickListener(this);
        findViewById(R.id.tab_allowances).setOnClickListener(this);
        findViewById(R.id.tab_notifications).setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        // Each tab tap builds a new fragment, so tapping the tab already shown rebuilds it and its
        // state is lost.
        switch (view.getId()) {
            case R.id.home_add:
                onAddClick();
                break;
            case R.id.home_profile:
                startActivity(new Intent(this, EditProfileActivity.class));
                break;
            case R.id.home_logout:
                logOut();
                break;
            case R.id.tab_home:
                changeFragment(new HomeFragment());
                break;
            case R.id.tab_chores:
                changeFragment(new ChoresMainFragment());
                break;
            case R.id.tab_goals:
                changeFragment(new GoalMainFragment());
                break;
            case R.id.tab_allowances:
                changeFragment(new AllowancesMainFragment());
                break;
            case R.id.tab_notifications:
                changeFragment(new NotificationFragment());
                break;
        }
    }

    /**
     * The add button acts on the tab shown: a kid on Home, a sheet of chore or goal choices, the
     * allowance screen matching the Allowances child shown, or on Suggestions the sheet that
     * sends the filled-in allowance to savings or to the goal.
     */
    private void onAddClick() {
        // Null while no fragment is in the container, in which case none of the branches match and
        // the tap does nothing.
        Fragment fragment = getCurrentFragment();
        if (fragment instanceof HomeFragment) {
            startActivityForResult(new Intent(this, SetupKidActivity.class), KIDSCHANGE);
        } else if (fragment instanceof ChoresMainFragment || fragment instanceof TrendingChoresFragment) {
            new BottomSheet.Builder(this).setSheet(R.menu.chore_sheet).setListener(this).show();
        } else if (fragment instanceof GoalMainFragment) {
            new BottomSheet.Builder(this).setSheet(R.menu.goal_sheet).setListener(this).show();
        } else if (fragment instanceof AllowancesMainFragment) {
            // Any other child, including null, falls through to the one-off allowance screen.
            Fragment child = ((AllowancesMainFragment) fragment).getCurrentFragment();
            if (child instanceof RecurranceAllowanceFragment) {
                startActivity(new Intent(this, AddRecurringActivity.class));
            } else if (child instanceof SuggestionsAllowanceFragment) {
                // The Suggestions fragment is the listener, so its sheet's items go to it and
                // never reach onSheetItemSelected here.
                new BottomSheet.Builder(this).setSheet(R.menu.allowance_sheet).setListener((SuggestionsAllowanceFragment) child).show();
            } else {
                startActivity(new Intent(this, AddOneOffAllowanceActivity.class));
            }
        }
    }

    /**
     * Long press on a current chore: a sheet with its actions.
     */
    public void openButtonSheet(Chore chore) {
        // The sheet callback only passes the menu item, so the chore is kept here for the
        // btnDelete case to read.
        sheetChore = chore;
        new BottomSheet.Builder(this).setSheet(R.menu.bottom_sheet_delete).setListener(this).show();
    }

    @Override
    public void onSheetShown(@NonNull BottomSheet bottomSheet, @Nullable Object o) {

    }

    @Override
    public void onSheetItemSelected(@NonNull BottomSheet bottomSheet, MenuItem menuItem, @Nullable Object o) {
        // One handler for the chore, goal and delete sheets this activity opens with itself as
        // listener; item ids not listed are ignored.
        switch (menuItem.getItemId()) {
            case R.id.newChore:
                startActivity(new Intent(this, AddChoreActivity.class));
                break;
            case R.id.trendingChores:
                // Shown in the container, so the add button then offers the chore sheet again
                // through onAddClick.
                changeFragment(new TrendingChoresFragment());
                break;
            case R.id.productList:
                startActivity(new Intent(this, ProductListActivity.class));
                break;
            case R.id.customProduct:
                // No product picked: AddGoalActivity asks for a custom goal.
                MainStorageUtils.selectedProduct = null;
                startActivity(new Intent(this, AddGoalActivity.class));
                break;
            case R.id.btnDelete:
                // sheetChore was set by openButtonSheet just before the delete sheet was shown.
                deleteChore(sheetChore.getId());
                break;
        }
    }

    @Override
    public void onSheetDismissed(@NonNull BottomSheet bottomSheet, @Nullable Object o, int i) {

    }

    /**
     * Allows state loss: replies of requests made while another screen is on top switch tabs too.
     */
    public void changeFragment(Fragment fragment) {
        // replace drops the fragment in the container, and nothing is added to the back stack, so
        // Back does not return to the previous tab.
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.home_container, fragment)
                .commitAllowingStateLoss();
    }

    @Override
    public void ChangeFragment(Fragment fragment) {
        // Callback of the ChangeFragment listener; it delegates so both paths commit the same way.
        changeFragment(fragment);
    }

    public Fragment getCurrentFragment() {
        // A commit runs later, so right after changeFragment this still returns the previous
        // fragment.
        return getSupportFragmentManager().findFragmentById(R.id.home_container);
    }

    public void setHeadertitle(String title) {
        tvTitle.setText(title);
    }

    public void setAddButtonVisibility(int visibility) {
        btnAdd.setVisibility(visibility);
    }

    /**
     * Shows the kid's savings, redraws the kid list's selection and, on Home, the kid's name.
     */
    public void setKidInHeaderData(Kid kid) {
        // A null kid blanks the savings line instead of showing an amount.
        tvSavings.setText(kid == null ? "" : "Savings " + GenaricUtils.getFormatedPrice(kid.getSavings()));
        kidAdapter.notifyDataSetChanged();
        // Other tabs keep whatever title was last set through setHeadertitle.
        if (getCurrentFragment() instanceof HomeFragment) {
            setHeadertitle(kid == null ? "No Kid Found" : kid.getFirst_name());
        }
    }

    @Override
    public void onKidClickListner(int position) {
        // NO_POSITION (-1) comes from a row being removed.
        if (MainStorageUtils.kidLists == null || position < 0 || position >= MainStorageUtils.kidLists.size()) {
            return;
        }
        // The selection is stored before the broadcast so receivers read the new kid. The header
        // shows the list entry at once, and getKidData refreshes it when the dashboard arrives.
        Kid kid = MainStorageUtils.kidLists.get(position);
        MainStorageUtils.setSelectedkid(this, kid);
        MainStorageUtils.setSelectedkidIndex(this, position);
        setKidInHeaderData(kid);
        sendMessage(Constants.KID_SELECTED);
        getKidData();
    }

    /**
     * Loads the parent and the kids, keeps the selected kid (by id) or picks the first, then loads
     * that kid's dashboard. The SharedData flags set by the caller are used once and cleared.
     */
    public void getProfileData() {
        if (NetworkUtil.isNetworkConnectionAvailable(this)) {
            // The flags are read, then cleared before the request, so they affect only this load
            // and a later call starts from the defaults. Clearing refreshRequired keeps onResume
            // from loading again. Example: a caller that set disableProgress gets no dialog for
            // this load only.
            final boolean showProgress = !SharedData.getInstance().isDisableProgress();
            final boolean goToHome = SharedData.getInstance().isGoToHome();
            SharedData.getInstance().setRefreshRequired(false);
            SharedData.getInstance().setDisableProgress(false);
            SharedData.getInstance().setGoToHome(false);
            if (showProgress) {
                AlertUtils.showProgress(this);
            }
            signedRequest("GET", Constants.URLS.parents_Profile)
                    .asString()
                    .withResponse()
                    .setCallback(new FutureCallback<Response<String>>() {
                        @Override
                        public void onCompleted(Exception e, Response<String> result) {
                            if (showProgress) {
                                AlertUtils.dismissProgress();
                            }
                            if (result != null && !result.equals("")) {
                                // A failed request gives a null result body, which shows the
                                // generic error.
                                if (result.getResult() != null) {
                                    try {
                                        // Saved before the body is checked, even when success is
                                        // false, so the next request sends the latest session
                                        // headers.
                                        GenaricUtils.saveUpdatedHeaders(HomeActivity.this, result.getHeaders());
                                        JSONObject obj = new JSONObject(result.getResult());
                                        if (obj.optBoolean("success", false)) {
                                            parseProfile(obj);
                                            // goToHome is the value read when this call began;
                                            // onCreate clears it so the first load never switches
                                            // tabs.
                                            if (goToHome && !(getCurrentFragment() instanceof HomeFragment)) {
                                                changeFragment(new HomeFragment());
                                            }
                                            // Runs after parseProfile has stored the selected kid,
                                            // which getKidData reads.
                                            getKidData();
                                        } else {
                                            showAlert(obj.optString("message", Constants.GenericErrorMsg));
                                        }
                                    } catch (JSONException exx) {
                                        showAlert(Constants.GenericErrorMsg);
                                    }
                                } else {
                                    showAlert(Constants.GenericErrorMsg);
                                }
                            }
                        }
                    });
        } else {
            AlertUtils.showAlert(this, Constants.noInternetAccess, Constants.verifyYourConnection);
        }
    }

    /**
     * Example: stored kid id 7 and kids with ids 3, 7 and 9 give index 1, so kid 7 stays selected.
     * With 7 gone, index stays 0 and kid 3 is picked. With no kids, index is -1 and the kid is
     * null.
     */
    private void parseProfile(JSONObject obj) {
        // The stored user is replaced only when the reply carries one.
        if (obj.optJSONObject("user") != null) {
            MainStorageUtils.setLogedInUser(this, obj.optJSONObject("user"));
        }
        List<Kid> kids = new Gson().fromJson(obj.optJSONArray("kids").toString(), new TypeToken<List<Kid>>() {}.getType());
        MainStorageUtils.kidLists = kids;
        Kid selected = MainStorageUtils.getSelectedKid(this);
        int index = kids.isEmpty() ? -1 : 0;
        // There is no break, so with duplicate ids the last match wins.
        for (int i = 0; selected != null && i < kids.size(); i++) {
            if (kids.get(i).getId() == selected.getId()) {
                index = i;
            }
        }
        Kid kid = index == -1 ? null : kids.get(index);
        MainStorageUtils.setSelectedkid(this, kid);
        // The stored index is never negative: with no kids it stores 0 while the selected kid is
        // null.
        MainStorageUtils.setSelectedkidIndex(this, Math.max(index, 0));
        kidAdapter.setKids(kids);
        setKidInHeaderData(kid);
        // Sent on every successful load, whether or not the selection changed.
        sendMessage(Constants.UPDATE_EDIT_SCREEN);
        // A deleted or first kid changes the selection, so the tabs reload.
        if (selected == null ? kid != null : kid == null || kid.getId() != selected.getId()) {
            sendMessage(Constants.KID_SELECTED);
        }
    }

    /**
     * Reloads the parent's kids and then the selected kid's dashboard, so a kid added or changed
     * elsewhere shows too.
     */
    public void setHomeData() {
        getProfileData();
    }

    /**
     * Loads the selected kid's dashboard into MainStorageUtils.selectedKidData. A reply for a kid
     * that is no longer selected is dropped.
     */
    private void getKidData() {
        // With no kid nothing is requested; the data is cleared and the broadcast lets the screens
        // show their empty state.
        final Kid kid = MainStorageUtils.getSelectedKid(this);
        if (kid == null) {
            MainStorageUtils.selectedKidData = null;
            sendMessage(Constants.UPDATE_HOME_SCREEN_FOR_KID);
            return;
        }
        if (NetworkUtil.isNetworkConnectionAvailable(this)) {
            // The dialog shows here even when disableProgress hid it for the profile load that
            // called this.
            AlertUtils.showProgress(this);
            // Example: kid id 7 gives KID + "?kid_id=7".
            signedRequest("GET", Constants.URLS.KID + "?kid_id=" + kid.getId())
                    .asString()
                    .withResponse()
                    .setCallback(new FutureCallback<Response<String>>() {
                        @Override
                        public void onCompleted(Exception e, Response<String> result) {
                            AlertUtils.dismissProgress();
                            if (result != null && !result.equals("")) {
                                if (result.getResult() != null) {
                                    try {
                                        GenaricUtils.saveUpdatedHeaders(HomeActivity.this, result.getHeaders());
                                        JSONObject obj = new JSONObject(result.getResult());
                                        if (obj.optBoolean("success", false)) {
                                            // The body is read twice: as a JSONObject for the
                                            // success flag, then with Gson into the model.
                                            KidProfileMain data = new Gson().fromJson(result.getResult(), KidProfileMain.class);
                                            // The selection is read again at reply time. Example:
                                            // tapping kid 3 and then kid 9 before 3's reply
                                            // arrives means 3's reply is dropped and only 9's is
                                            // kept.
                                            Kid selected = MainStorageUtils.getSelectedKid(HomeActivity.this);
                                            if (selected != null && selected.getId() == kid.getId()) {
                                                MainStorageUtils.selectedKidData = data;
                                                // The kid's savings and goal (its id is used to
                                                // cancel the goal) are kept fresh.
                                                if (data.getKid() != null && data.getKid().getId() == kid.getId()) {
                                                    MainStorageUtils.setSelectedkid(HomeActivity.this, data.getKid());
                                                    setKidInHeaderData(data.getKid());
                                                }
                                                // Sent only when the reply was kept, so screens
                                                // never redraw with a stale kid's data.
                                                sendMessage(Constants.UPDATE_HOME_SCREEN_FOR_KID);
                                            }
                                        } else {
                                            showAlert(obj.optString("message", Constants.GenericErrorMsg));
                                        }
                                    } catch (JSONException exx) {
                                        showAlert(Constants.GenericErrorMsg);
                                    }
                                } else {
                                    showAlert(Constants.GenericErrorMsg);
                                }
                            }
                        }
                    });
        } else {
            AlertUtils.showAlert(this, Constants.noInternetAccess, Constants.verifyYourConnection);
        }
    }

    /**
     * Deletes a chore as ChoresAdapter does, then reloads the dashboard and the chore list shown.
     */
    private void deleteChore(int choreId) {
        if (NetworkUtil.isNetworkConnectionAvailable(this)) {
            AlertUtils.showProgress(this);
            // The kid id comes from the stored selection at the moment of the tap.
            signedRequest("DELETE", Constants.URLS.verification_Complete_Chores_goal)
                    .setBodyParameter("chore_id", String.valueOf(choreId))
                    .setBodyParameter("kid_id", Integer.toString(MainStorageUtils.getSelectedKid(this).getId()))
                    .setBodyParameter("added_to_goal", "0")
                    .asString()
                    .withResponse()
                    .setCallback(new FutureCallback<Response<String>>() {
                        @Override
                        public void onCompleted(Exception e, Response<String> result) {
                            AlertUtils.dismissProgress();
                            if (result != null && !result.equals("")) {
                                if (result.getResult() != null) {
                                    try {
                                        GenaricUtils.saveUpdatedHeaders(HomeActivity.this, result.getHeaders());
                                        JSONObject response = new JSONObject(result.getResult());
                                        if (response.optBoolean("success", false)) {
                                            // The dashboard reloads after any successful delete,
                                            // while the chore list reloads only when
                                            // CurrentChoresFragment sits directly in the
                                            // container.
                                            getKidData();
                                            if (getCurrentFragment() instanceof CurrentChoresFragment) {
                                                ((CurrentChoresFragment) getCurrentFragment()).getCurrentChore();
                                            }
                                        } else {
                                            showAlert(response.optString("message", Constants.GenericErrorMsg));
                                        }
                                    } catch (JSONException e1) {
                                        showAlert(Constants.GenericErrorMsg);
                                    }
                                } else {
                                    showAlert(Constants.GenericErrorMsg);
                                }
                            }
                        }
                    });
        } else {
            AlertUtils.showAlert(this, Constants.noInternetAccess, Constants.verifyYourConnection);
        }
    }

    /**
     * Ends the session on the server, then clears the stored user and opens a fresh LoginActivity.
     * Any reply logs out here, so a token the server no longer knows cannot keep the parent in.
     */
    private void logOut() {
        if (NetworkUtil.isNetworkConnectionAvailable(this)) {
            AlertUtils.showProgress(this);
            signedRequest("POST", Constants.URLS.parents_LogOut)
                    .setBodyParameter(Constants.LogOutConstants.Token, MainStorageUtils.getDataFromDefaultSharedPref(this, Constants.TOKEN))
                    .asString()
                    .withResponse()
                    .setCallback(new FutureCallback<Response<String>>() {
                        @Override
                        public void onCompleted(Exception e, Response<String> result) {
                            AlertUtils.dismissProgress();
                            // Any reply with a body logs out, whatever its success flag says; only
                            // a failed request keeps the parent signed in.
                            if (result != null && result.getResult() != null) {
                                MainStorageUtils.logoutUser(HomeActivity.this);
                                Intent i = new Intent(HomeActivity.this, LoginActivity.class);
                                // NEW_TASK with CLEAR_TASK empties the task, so Back from the
                                // login screen cannot return here.
                                i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                startActivity(i);
                                finish();
                            } else {
                                showAlert(Constants.GenericErrorMsg);
                            }
                        }
                    });
        } else {
            AlertUtils.showAlert(this, Constants.noInternetAccess, Constants.verifyYourConnection);
        }
    }

    /**
     * A request carrying the stored session headers, as every call of this screen needs.
     */
    private Builders.Any.B signedRequest(String method, String url) {
        // The headers are read from preferences on each call, so values saved by
        // saveUpdatedHeaders after the last reply are the ones sent.
        return Ion.with(this)
                .load(method, url)
                .setTimeout(Constants.TIMEOUT)
                .setHeader(Constants.TOKEN, MainStorageUtils.getDataFromDefaultSharedPref(this, Constants.TOKEN))
                .setHeader(Constants.CLIENT, MainStorageUtils.getDataFromDefaultSharedPref(this, Constants.CLIENT))
                .setHeader(Constants.UID, MainStorageUtils.getDataFromDefaultSharedPref(this, Constants.UID));
    }

    /**
     * Registered only for UPDATE_PROFILE, so the intent is not inspected; the reload uses whatever
     * SharedData flags are set at that moment.
     */
    private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            getProfileData();
        }
    };

    private void sendMessage(String action) {
        // A local broadcast reaches only receivers registered in this app's process.
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(action));
    }

    private void showAlert(String msg) {
        AlertUtils.showAlert(this, Constants.ErrorAlertTitle, msg);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A fragment's request code arrives here with its fragment index in the upper 16 bits.
        if ((requestCode & 0xffff) == KIDSCHANGE) {
            // Example: a code of 66538 (0x103EA) masks to 1002, the same as KIDSCHANGE sent from
            // the activity itself.
            getProfileData();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The flag is cleared by getProfileData, so one request to refresh causes one reload.
        if (SharedData.getInstance().isRefreshRequired()) {
            getProfileData();
        }
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mMessageReceiver);
        // An older instance destroyed after a newer one has started must not clear the newer one's
        // reference.
        if (MainStorageUtils.homeContext == this) {
            MainStorageUtils.homeContext = null;
        }
        super.onDestroy();
    }
}
