/*
 * Shows two lists for the kid stored by MainStorageUtils: current chores, and completed chores
 * waiting for verification. Both come from a single GET with status=all, which Gson maps onto
 * ChoresMainModel. A load starts when the view is created, on a swipe, on a local kidSelected
 * broadcast, and on resume when MainStorageUtils.isChoreAdded is set. Each successful load builds
 * new adapters, and an empty or failed result swaps a list for its empty-state text. The host must
 * be HomeActivity, since it is cast without a check.
 */
package com.pelrovo.app.gosave.fragment.chores;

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
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.gson.GsonBuilder;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.Response;
import com.pelrovo.app.gosave.R;
import com.pelrovo.app.gosave.activities.HomeActivity;
import com.pelrovo.app.gosave.adapters.ChoreVerificationAdapter;
import com.pelrovo.app.gosave.adapters.ChoresAdapter;
import com.pelrovo.app.gosave.adapters.VerificationChoreAdapter;
import com.pelrovo.app.gosave.models.Chore;
import com.pelrovo.app.gosave.models.ChoresMainModel;
import com.pelrovo.app.gosave.models.Kid;
import com.pelrovo.app.gosave.utils.AlertUtils;
import com.pelrovo.app.gosave.utils.Constants;
import com.pelrovo.app.gosave.utils.GenaricUtils;
import com.pelrovo.app.gosave.utils.MainStorageUtils;
import com.pelrovo.app.gosave.utils.NetworkUtil;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class ChoresMainFragment extends Fragment {

    RecyclerView choresRecyclerView, verificationChoresRecyclerView;

    TextView verifyChoreEmptyView, choreEmptyView;
    SwipeRefreshLayout swipeRefreshLayout;

    private List<Chore> choreList;
    /**
     * selectedKidId holds the id of the kid whose chores were last requested, or -1 before the
     * first request.
     */
    private int selectedIndex = -1, selectedKidId = -1;
    private ChoreVerificationAdapter choresAdapter;

    public ChoresMainFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_chores_main, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        initView(view);
    }

    private void initView(View view) {
        // Registered each time the view is created, dropping the registration of an earlier view,
        // and unregistered in onDestroy.
        LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(mMessageReceiver);
        LocalBroadcastManager.getInstance(getContext()).registerReceiver(mMessageReceiver, new IntentFilter("kidSelected"));
        ((HomeActivity) getContext()).setAddButtonVisibility(View.VISIBLE);
        ((HomeActivity) getContext()).setHeadertitle("Chore");
        choresRecyclerView = view.findViewById(R.id.choresRecyclerView);

        swipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.swipeRefreshLayout);

        verificationChoresRecyclerView = view.findViewById(R.id.verificationChoresRecyclerView);

        verifyChoreEmptyView = view.findViewById(R.id.verifyChoreEmptyView);
        choreEmptyView = view.findViewById(R.id.choreEmptyView);

        // Two separate managers are needed because a LayoutManager can be attached to only one
        // RecyclerView at a time.
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getContext());
        LinearLayoutManager linearLayoutManager1 = new LinearLayoutManager(getContext());

        linearLayoutManager.setOrientation(LinearLayout.VERTICAL);
        linearLayoutManager1.setOrientation(LinearLayout.VERTICAL);

        verificationChoresRecyclerView.setLayoutManager(linearLayoutManager);
        choresRecyclerView.setLayoutManager(linearLayoutManager1);


        // The first load happens here, and again on every swipe.
        getCHoresDate();


        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                getCHoresDate();
            }
        });

    }

    @Override
    public void onDestroy() {
        // Paired with the registration in initView so the receiver does not stay registered after
        // the fragment is destroyed.
        LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(mMessageReceiver);
        super.onDestroy();
    }

    /**
     * Reads the stored kid at call time. With no kid, the add button is hidden, the spinner is
     * stopped and both lists are replaced by their empty texts.
     */
    private void getCHoresDate() {
        Kid kid = MainStorageUtils.getSelectedKid(getContext());
        if (kid != null) {
            selectedKidId = kid.getId();
            getCurrentChore(selectedKidId);
        } else {
            ((HomeActivity) getContext()).setAddButtonVisibility(View.GONE);
            swipeRefreshLayout.setRefreshing(false);
            handleVerificationEmptyView();
            handleEmptyView();
        }
    }

    /**
     * Requests all chores for kidId with the stored auth headers and Constants.TIMEOUT. The
     * spinner is shown during the request and cleared in the callback or at once when offline.
     */
    public void getCurrentChore(final int kidId) {
        if (NetworkUtil.isNetworkConnectionAvailable(getContext())) {
            swipeRefreshLayout.setRefreshing(true);
            Ion.with(this)
                    .load("GET", Constants.URLS.current_Chores + "?kid_id=" + kidId + "&status=all")
                    .setTimeout(Constants.TIMEOUT).setHeader(Constants.TOKEN, MainStorageUtils.getDataFromDefaultSharedPref(getContext(), Constants.TOKEN))
                    .setHeader(Constants.CLIENT, MainStorageUtils.getDataFromDefaultSharedPref(getContext(), Constants.CLIENT))
                    .setHeader(Constants.UID, MainStorageUtils.getDataFromDefaultSharedPref(getContext(), Constants.UID))
                    .asString()
                    .withResponse()
                    .setCallback(new FutureCallback<Response<String>>() {
                        @Override
                        public void onCompleted(Exception e, Response<String> response) {
                            swipeRefreshLayout.setRefreshing(false);
                            // A null response ends the callback with no alert and leaves both
                            // lists as they were. A response with no result shows the generic
                            // error.
                            if (response != null && !response.equals("")) {
                                if (response.getResult() != null) {
                                    try {
                                        GenaricUtils.saveUpdatedHeaders(getContext(), response.getHeaders());
                                        JSONObject jsonObject = new JSONObject(response.getResult());
                                        // The body is parsed twice: first as a JSONObject only to
                                        // read the success flag, then by Gson into the model. A
                                        // false or missing flag shows both empty texts without an
                                        // alert.
                                        boolean success = jsonObject.optBoolean("success", false);
                                        if (success) {
                                            ChoresMainModel choresMainModel = new GsonBuilder().create().fromJson(response.getResult(), ChoresMainModel.class);
                                            if (choresMainModel != null) {
                                                parseResponce(choresMainModel);
                                            } else {
                                                handleEmptyView();
                                                handleVerificationEmptyView();
                                            }
                                        } else {
                                            handleEmptyView();
                                            handleVerificationEmptyView();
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
            swipeRefreshLayout.setRefreshing(false);
            AlertUtils.showAlert(getContext(), Constants.noInternetAccess, Constants.verifyYourConnection);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The static isChoreAdded flag is cleared only when a kid is stored, so with no kid it
        // stays set and is handled on a later resume. When it is handled, the list reloads and
        // HomeActivity.setHomeData runs.
        if (MainStorageUtils.isChoreAdded) {
            Kid kid = MainStorageUtils.getSelectedKid(getContext());
            if (kid != null) {
                selectedKidId = kid.getId();
                MainStorageUtils.isChoreAdded = false;
                getCurrentChore(selectedKidId);
                ((HomeActivity) getContext()).setHomeData();
            }
        }
    }


    /**
     * New adapters are created on each load, and each list is decided on its own. For example, two
     * current chores and zero completed ones show the first list and the verification empty text.
     */
    private void parseResponce(ChoresMainModel choresMainModel) {
        selectedIndex = -1;

        if (choresMainModel.getChores().size() > 0) {
            choresRecyclerView.setVisibility(View.VISIBLE);
            choreEmptyView.setVisibility(View.GONE);
            ChoresAdapter choresAdapter = new ChoresAdapter(getContext(), choresMainModel.getChores());
            choresRecyclerView.setAdapter(choresAdapter);
        } else {
            handleEmptyView();
        }

        if (choresMainModel.getCompletedChores().size() > 0) {
            verificationChoresRecyclerView.setVisibility(View.VISIBLE);
            verifyChoreEmptyView.setVisibility(View.GONE);
            VerificationChoreAdapter verificationChoreAdapter = new VerificationChoreAdapter(getContext(), choresMainModel.getCompletedChores());
            verificationChoresRecyclerView.setAdapter(verificationChoreAdapter);

        } else {
            handleVerificationEmptyView();
        }

    }

    private void showAlert(String msg) {
        AlertUtils.showAlert(getContext(), Constants.ErrorAlertTitle, msg);
    }

    public void handleEmptyView() {
        choresRecyclerView.setVisibility(View.GONE);
        choreEmptyView.setVisibility(View.VISIBLE);
    }

    public void handleVerificationEmptyView() {
        verificationChoresRecyclerView.setVisibility(View.GONE);
        verifyChoreEmptyView.setVisibility(View.VISIBLE);
    }

    /**
     * Any kidSelected broadcast reloads using the kid now in storage; the intent's extras are not
     * read.
     */
    private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            getCHoresDate();
        }
    };
}
