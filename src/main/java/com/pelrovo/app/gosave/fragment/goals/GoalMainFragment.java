/*
 * Lists the selected kid's current goal and achieved goals in two RecyclerViews, each with its own
 * empty-state text. getGoalView is the entry point: it runs when the view is created, on
 * swipe-to-refresh and on each "kidSelected" broadcast, and calls getGoalData, which fetches the
 * list and passes the Gson model to parseResponce. The fragment must sit in a HomeActivity, whose
 * add button it shows only when there is a kid without a current goal.
 */
package com.pelrovo.app.gosave.fragment.goals;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.Response;
import com.pelrovo.app.gosave.R;
import com.pelrovo.app.gosave.activities.HomeActivity;
import com.pelrovo.app.gosave.adapters.AchievedGoalAdapter;
import com.pelrovo.app.gosave.adapters.GoalMainScreenAdapter;
import com.pelrovo.app.gosave.models.GoalDataMainModel;
import com.pelrovo.app.gosave.models.Kid;
import com.pelrovo.app.gosave.utils.AlertUtils;
import com.pelrovo.app.gosave.utils.Constants;
import com.pelrovo.app.gosave.utils.GenaricUtils;
import com.pelrovo.app.gosave.utils.MainStorageUtils;
import com.pelrovo.app.gosave.utils.NetworkUtil;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class GoalMainFragment extends Fragment {

    RecyclerView currentGoalRecyclerView;
    RecyclerView achievedRecyclerView;
    SwipeRefreshLayout swipeRefreshLayout;
    TextView achievedGoalEmptyView;
    TextView currenGoalEmptyView;
    /**
     * Id of the kid whose goals were last requested, updated by getGoalView and onResume.
     */
    int selectedKidId;

    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_goal_main, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        initView(view);
    }

    private void initView(View view) {
        // Unregistered in onDestroy, and before registering again for a recreated view. The host
        // must be a HomeActivity, or the cast below throws.
        LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(mMessageReceiver);
        LocalBroadcastManager.getInstance(getContext()).registerReceiver(mMessageReceiver,
                new IntentFilter("kidSelected"));

        ((HomeActivity) getContext()).setHeadertitle("Goal");
        swipeRefreshLayout = view.findViewById(R.id.swipeRefreshLayout);
        currentGoalRecyclerView = view.findViewById(R.id.currentGoalRecyclerView);
        achievedRecyclerView = view.findViewById(R.id.achievedRecyclerView);
        achievedGoalEmptyView = view.findViewById(R.id.achievedGoalEmptyView);
        currenGoalEmptyView = view.findViewById(R.id.currenGoalEmptyView);
        // Each RecyclerView needs its own LayoutManager instance, because one manager cannot be
        // attached to two views.
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getContext());
        LinearLayoutManager linearLayoutManager2 = new LinearLayoutManager(getContext());
        linearLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        linearLayoutManager2.setOrientation(LinearLayoutManager.VERTICAL);
        currentGoalRecyclerView.setLayoutManager(linearLayoutManager);
        achievedRecyclerView.setLayoutManager(linearLayoutManager2);
        getGoalView();
        swipeRefreshLayout.setOnRefreshListener(
                new SwipeRefreshLayout.OnRefreshListener() {
                    @Override
                    public void onRefresh() {
                        getGoalView();
                    }
                }
        );

    }

    /**
     * With no selected kid it makes no request, hides the add button and shows both empty texts.
     */
    private void getGoalView() {
        Kid kid = MainStorageUtils.getSelectedKid(getContext());
        if (kid != null) {
            selectedKidId = kid.getId();
            getGoalData(selectedKidId);
            ((HomeActivity) getContext()).setAddButtonVisibility(View.VISIBLE);
        } else {
            ((HomeActivity) getContext()).setAddButtonVisibility(View.GONE);
            handleEmptyView();
        }
    }

    /**
     * A new kid chosen elsewhere reloads the lists for that kid.
     */
    private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            getGoalView();
        }
    };

    @Override
    public void onDestroy() {
        LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(mMessageReceiver);
        super.onDestroy();
    }

    /**
     * The kid id is appended to the list URL, and the request uses Constants.TIMEOUT. The swipe
     * spinner is turned on here and off first thing in the callback, so it also stops after a
     * failure.
     */
    public void getGoalData(int kidId) {
        if (NetworkUtil.isNetworkConnectionAvailable(getContext())) {
            swipeRefreshLayout.setRefreshing(true);
            Ion.with(this).load("GET", Constants.URLS.goalsList + kidId).setTimeout(Constants.TIMEOUT).setHeader(Constants.TOKEN, MainStorageUtils.getDataFromDefaultSharedPref(getContext(), Constants.TOKEN)).setHeader(Constants.CLIENT, MainStorageUtils.getDataFromDefaultSharedPref(getContext(), Constants.CLIENT)).setHeader(Constants.UID, MainStorageUtils.getDataFromDefaultSharedPref(getContext(), Constants.UID)).asString().withResponse().setCallback(new FutureCallback<Response<String>>() {
                @Override
                public void onCompleted(Exception e, Response<String> response) {
                    swipeRefreshLayout.setRefreshing(false);
                    // A null response only stops the spinner, with no alert.
                    if (response != null && !response.equals("")) {
                        if (response.getResult() != null) {
                            JSONObject respnseObject;
                            try {
                                GenaricUtils.saveUpdatedHeaders(getContext(), response.getHeaders());
                                respnseObject = new JSONObject(response.getResult());
                                // The body is parsed once with org.json to read "success" and
                                // again with Gson into the model; a false or missing flag shows
                                // both empty views instead of an alert.
                                if (respnseObject.optBoolean("success", false)) {
                                    Gson gson = new GsonBuilder().create();
                                    GoalDataMainModel goalsDataModel = gson.fromJson(response.getResult(), GoalDataMainModel.class);
                                    if (goalsDataModel != null) {
                                        parseResponce(goalsDataModel);
                                    } else {
                                        handleEmptyView();
                                    }
                                } else {
                                    handleEmptyView();
                                }
                            } catch (JSONException ex) {
                                showAlert(Constants.GenericErrorMsg);
                            }
                        } else {
                            showAlert(Constants.GenericErrorMsg);
                        }
                    }
                }
            });
        } else {
            AlertUtils.showAlert(getContext(), Constants.noInternetAccess, Constants.verifyYourConnection);
        }
    }

    /**
     * Reloads only when MainStorageUtils.isGoalAdded is set; the flag is cleared before the
     * request, so one added goal causes one reload. Without a selected kid the flag stays set for
     * the next resume.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (MainStorageUtils.isGoalAdded) {
            Kid kid = MainStorageUtils.getSelectedKid(getContext());
            if (kid != null) {
                selectedKidId = kid.getId();
                MainStorageUtils.isGoalAdded = false;
                getGoalData(selectedKidId);
                ((HomeActivity) getContext()).setHomeData();
            }
        }
    }


    /**
     * Fills the two sections independently from the model. A current goal hides the add button,
     * and its absence shows it; an achieved list that is null or empty shows its empty text
     * instead of the list.
     */
    private void parseResponce(GoalDataMainModel goalsDataModel) {
        GoalDataMainModel.CurrentGoal currentGoal = goalsDataModel.getCurrent_goal();
        List<GoalDataMainModel.AchievedGoals> achievedGoalsList = goalsDataModel.getAchieved_goals();

        if (currentGoal != null) {
            currentGoalRecyclerView.setVisibility(View.VISIBLE);
            currentGoalRecyclerView.setAdapter(new GoalMainScreenAdapter(getContext(), currentGoal));
            currenGoalEmptyView.setVisibility(View.GONE);
            ((HomeActivity) getContext()).setAddButtonVisibility(View.GONE);
        } else {
            currentGoalRecyclerView.setVisibility(View.GONE);
            currenGoalEmptyView.setVisibility(View.VISIBLE);
            ((HomeActivity) getContext()).setAddButtonVisibility(View.VISIBLE);
        }

        if (achievedGoalsList != null && achievedGoalsList.size() > 0) {
            achievedRecyclerView.setVisibility(View.VISIBLE);
            achievedGoalEmptyView.setVisibility(View.GONE);
            achievedRecyclerView.setAdapter(new AchievedGoalAdapter(getContext(), achievedGoalsList));
        } else {
            achievedRecyclerView.setVisibility(View.GONE);
            achievedGoalEmptyView.setVisibility(View.VISIBLE);
        }
    }

    private void showAlert(String msg) {
        AlertUtils.showAlert(getContext(), Constants.ErrorAlertTitle, msg);
    }

    /**
     * Shows both empty texts and hides both lists, for when there is no kid or the server reports
     * no success.
     */
    public void handleEmptyView() {
        currentGoalRecyclerView.setVisibility(View.GONE);
        currenGoalEmptyView.setVisibility(View.VISIBLE);

        achievedRecyclerView.setVisibility(View.GONE);
        achievedGoalEmptyView.setVisibility(View.VISIBLE);
    }

    /**
     * Empties only the current-goal section and leaves the achieved list as it is.
     */
    public void handleGoalEmptyView() {
        currentGoalRecyclerView.setVisibility(View.GONE);
        currenGoalEmptyView.setVisibility(View.VISIBLE);
    }
}
