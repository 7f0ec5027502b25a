/*
 * Lists the selected kid's chores from the current-chores endpoint and lets the user pick one to
 * verify, sending its reward either to a goal or to savings. The layout is built in onCreateView,
 * click handlers are attached in onViewCreated, and the first load is posted from initView. The
 * adapter's checkbox callback stores selectedIndex, and verifyChore uses it to index choreList, so
 * choreList must hold the last loaded list when a button is pressed. A successful verification
 * reloads the list after a one-second delay and uses SharedData flags to have HomeActivity refresh
 * profile data.
 */
package com.pelrovo.app.gosave.fragment.chores;

import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.Response;
import com.pelrovo.app.gosave.R;
import com.pelrovo.app.gosave.activities.HomeActivity;
import com.pelrovo.app.gosave.adapters.ChoreVerificationAdapter;
import com.pelrovo.app.gosave.fragment.BaseFragment;
import com.pelrovo.app.gosave.listeners.OnChoreClickListener;
import com.pelrovo.app.gosave.models.Chore;
import com.pelrovo.app.gosave.utils.AlertUtils;
import com.pelrovo.app.gosave.utils.Constants;
import com.pelrovo.app.gosave.utils.GenaricUtils;
import com.pelrovo.app.gosave.utils.MainStorageUtils;
import com.pelrovo.app.gosave.utils.NetworkUtil;
import com.pelrovo.app.gosave.utils.SharedData;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class ChoreVerificationFragment extends BaseFragment implements OnChoreClickListener, View.OnClickListener, SwipeRefreshLayout.OnRefreshListener {
    /**
     * Last list received from the server. It is null until the first successful load and is
     * replaced by an empty list on the chores-not-found reply.
     */
    private List<Chore> choreList;
    /**
     * Index into choreList of the checked row, or -1 when none is selected. It is reset to -1
     * whenever a new list is parsed or a verification succeeds.
     */
    private int selectedIndex = -1;
    private Button btnVerifyChore, btnGoal, btnSaving;
    private RecyclerView rvChores;
    private TextView tvNoChore;
    private ChoreVerificationAdapter choresAdapter;
    /**
     * Container of the confirmation buttons. It is hidden whenever the list is reloaded or the
     * selection is cleared.
     */
    LinearLayout contConfirmationButton;
    private SwipeRefreshLayout mSwipeRefreshLayout;

    public ChoreVerificationFragment() {
        // Required empty public constructor

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_chore_verification, container, false);
        // initView must run here, before onViewCreated, because setOnClickListener dereferences
        // the buttons that initView finds.
        initView(view);
        return view;
    }


    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setOnClickListener();
    }

    @Override
    public String getFragmentTag() {
        return "choreVerification";
    }

    @Override
    public String getTitle() {
        return "Chore Verification";
    }

    private void setOnClickListener() {
        btnVerifyChore.setOnClickListener(this);
        btnGoal.setOnClickListener(this);
        btnSaving.setOnClickListener(this);
    }

    private void initView(View view) {
        rvChores = view.findViewById(R.id.rv_chores);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getContext(), LinearLayout.VERTICAL, false);
        rvChores.setLayoutManager(linearLayoutManager);
        // The adapter starts with an empty list and is filled later by setData, so the list shows
        // nothing until the first response arrives.
        choresAdapter = new ChoreVerificationAdapter(getContext(), rvChores, new ArrayList<Chore>());
        rvChores.setAdapter(choresAdapter);
        tvNoChore = view.findViewById(R.id.tv_no_data);
        btnVerifyChore = view.findViewById(R.id.btn_verify_chore);
        btnGoal = view.findViewById(R.id.btn_send_to_goal);
        btnSaving = view.findViewById(R.id.btn_send_in_saving);
        // The verify button stays hidden until a row is checked in onCheckChangeListener.
        btnVerifyChore.setVisibility(View.GONE);

        contConfirmationButton = view.findViewById(R.id.cont_btn_confirm);
        mSwipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.swipe_container);

        // Adding Listener
        mSwipeRefreshLayout.setOnRefreshListener(this);

        mSwipeRefreshLayout.setColorSchemeResources(R.color.colorPrimary,
                android.R.color.holo_green_dark,
                android.R.color.holo_orange_dark,
                android.R.color.holo_blue_dark);

        // Posting to the view's queue defers the first load until the queue runs it, after
        // onCreateView has returned, rather than running it inside view setup.
        mSwipeRefreshLayout.post(new Runnable() {

            @Override
            public void run() {
                getCurrentChore();

            }
        });



    }

    /**
     * Fetches the kid's chores using kid_id and status=1 query parameters and the three stored
     * auth headers. A kid must be stored, because the result of getSelectedKid is dereferenced
     * without a check.
     */
    public void getCurrentChore() {
        if (NetworkUtil.isNetworkConnectionAvailable(getContext())) {
            AlertUtils.showProgress(getActivity());
            Ion.with(this)
                    .load("GET", Constants.URLS.current_Chores + "?kid_id=" + MainStorageUtils.getSelectedKid(getContext()).getId() + "&status=1")
                    .setHeader(Constants.TOKEN, MainStorageUtils.getDataFromDefaultSharedPref(getContext(), Constants.TOKEN))
                    .setHeader(Constants.CLIENT, MainStorageUtils.getDataFromDefaultSharedPref(getContext(), Constants.CLIENT))
                    .setHeader(Constants.UID, MainStorageUtils.getDataFromDefaultSharedPref(getContext(), Constants.UID))
                    .asString()
                    .withResponse()
                    .setCallback(new FutureCallback<Response<String>>() {
                        @Override
                        public void onCompleted(Exception e, Response<String> response) {
                            AlertUtils.dismissProgress();


                            // One second after any reply, including failures, HomeActivity
                            // refreshes profile data if SharedData's refresh flag is set.
                            // verifyChore sets that flag to true only for goal transfers. The cast
                            // requires the fragment to be hosted by HomeActivity.
                            new Handler().postDelayed(new Runnable() {

                                @Override
                                public void run() {
                                    if (SharedData.getInstance().isRefreshRequired()) {

                                        ((HomeActivity) getActivity()).getProfileData();

                                    }
                                }

                            }, 1000);


                            if (response != null && response.getResult() != null) {
                                try {
                                    // Headers are saved before the body is parsed, so they are
                                    // kept even when the body is not valid JSON.
                                    GenaricUtils.saveUpdatedHeaders(getContext(), response.getHeaders());
                                    JSONObject jsonObject = new JSONObject(response.getResult());
                                    boolean success = jsonObject.optBoolean("success", false);
                                    if (success) {
                                        parseResponce(jsonObject);
                                    } else {
                                        // The message chores not found, matched ignoring case, is
                                        // treated as an empty list rather than an error. Any other
                                        // failure message is shown in an alert.
                                        if (jsonObject.optString("message", Constants.GenericErrorMsg).equalsIgnoreCase("chores not found")) {
                                            choreList = new ArrayList<>();
                                            choresAdapter.setData(choreList);
                                            tvNoChore.setVisibility(View.VISIBLE);
                                        } else {
                                            showAlert(jsonObject.optString("message", Constants.GenericErrorMsg));
                                        }

                                    }
                                } catch (JSONException e1) {
                                    showAlert(Constants.GenericErrorMsg);
                                }
                            } else {
                                showAlert(Constants.GenericErrorMsg);
                            }

                        }
                    });
        } else {
            AlertUtils.showAlert(getContext(), Constants.noInternetAccess, Constants.verifyYourConnection);
        }
    }

    private void showAlert(String msg) {
        AlertUtils.showAlert(getContext(), Constants.ErrorAlertTitle, msg);
    }

    /**
     * Gson reads the chores array into a List<Chore> through a TypeToken, because a plain
     * List.class would lose the element type. The adapter is reattached before the new data is
     * set. The selection and action buttons are reset because old indexes no longer match the new
     * list.
     */
    private void parseResponce(JSONObject jsonObject) {
        selectedIndex = -1;
        Gson gson = new Gson();
        Type listType = new TypeToken<List<Chore>>() {
        }.getType();
        choreList = gson.fromJson(jsonObject.optJSONArray("chores").toString(), listType);
        rvChores.setAdapter(choresAdapter);
        choresAdapter.setData(choreList);
        btnVerifyChore.setVisibility(View.GONE);
        contConfirmationButton.setVisibility(View.GONE);
    }

    /**
     * Checking a row makes it the selection; only unchecking the row that is currently selected
     * clears it. For example, with 2 selected, checking 4 gives 4, and unchecking 2 then keeps 4.
     */
    @Override
    public void onCheckChangeListener(int index, boolean isChecked) {
        if (isChecked) {
            this.selectedIndex = index;
            btnVerifyChore.setVisibility(View.VISIBLE);
        } else if (selectedIndex == index) {
            selectedIndex = -1;
            btnVerifyChore.setVisibility(View.GONE);
            contConfirmationButton.setVisibility(View.GONE);
        }
    }

    @Override
    public void onClickListener(int index) {

    }

    @Override
    public void onLongClickListener(int index) {


    }

    @Override
    public void onClick(View v) {
        // The verify button acts only when a row is selected. The goal and savings buttons call
        // verifyChore directly, with isForGoal set to true and false respectively, and use
        // selectedIndex as it stands.
        switch (v.getId()) {
            case R.id.btn_verify_chore:
                if (selectedIndex != -1) {
                    verifyChore(false);
                } else {
                    showAlert("Please select a chore first");
                }
                break;
            case R.id.btn_send_to_goal:
                verifyChore(true);
                break;
            case R.id.btn_send_in_saving:
                verifyChore(false);
                break;
        }
    }

    /**
     * Posts the selected chore's id, the kid's id and added_to_goal as 1 or 0. For example,
     * pressing the goal button sends added_to_goal=1, and pressing the savings button sends 0.
     */
    private void verifyChore(final boolean isForGoal) {
        if (NetworkUtil.isNetworkConnectionAvailable(getContext())) {
            AlertUtils.showProgress(getActivity());
            Ion.with(getContext())
                    .load("POST", Constants.URLS.verification_Complete_Chores_goal)
                    .setHeader(Constants.TOKEN, MainStorageUtils.getDataFromDefaultSharedPref(getContext(), Constants.TOKEN))
                    .setHeader(Constants.CLIENT, MainStorageUtils.getDataFromDefaultSharedPref(getContext(), Constants.CLIENT))
                    .setHeader(Constants.UID, MainStorageUtils.getDataFromDefaultSharedPref(getContext(), Constants.UID))
                    .setBodyParameter("chore_id", Integer.toString(choreList.get(selectedIndex).getId()))
                    .setBodyParameter("kid_id", Integer.toString(MainStorageUtils.getSelectedKid(getContext()).getId()))
                    .setBodyParameter("added_to_goal", Integer.toString(isForGoal ? 1 : 0))
                    .asString()
                    .withResponse()
                    .setCallback(new FutureCallback<Response<String>>() {
                        @Override
                        public void onCompleted(Exception e, Response<String> response) {
                            AlertUtils.dismissProgress();
                            if (response != null && response.getResult() != null) {
                                try {
                                    GenaricUtils.saveUpdatedHeaders(getContext(), response.getHeaders());
                                    JSONObject jsonObject = new JSONObject(response.getResult());
                                    boolean success = jsonObject.optBoolean("success", false);
                                    if (success) {

                                        // After one second the SharedData flags are set, with
                                        // refresh required only for a goal transfer. HomeActivity
                                        // then reloads profile data and this list is fetched
                                        // again. That nested getCurrentChore call repeats the
                                        // profile refresh one more second later if the refresh
                                        // flag is still set.
                                        new Handler().postDelayed(new Runnable() {

                                            @Override
                                            public void run() {

                                                SharedData.getInstance().setRefreshRequired(isForGoal);
                                                SharedData.getInstance().setDisableProgress(false);
                                                SharedData.getInstance().setGoToHome(false);

                                                ((HomeActivity) getActivity()).getProfileData();
                                                getCurrentChore();

                                            }

                                        }, 1000);

                                        // This runs immediately, before the delayed reload, so the
                                        // verified row cannot be submitted again from these
                                        // buttons while the reload is pending. The goal and
                                        // savings buttons are hidden here as well.
                                        selectedIndex = -1;
                                        btnVerifyChore.setVisibility(View.GONE);
                                        btnGoal.setVisibility(View.GONE);
                                        btnSaving.setVisibility(View.GONE);
                                    } else {
                                        // Unlike getCurrentChore, this path only shows the no-data
                                        // text and leaves the adapter and choreList unchanged.
                                        if (jsonObject.optString("message", Constants.GenericErrorMsg).equalsIgnoreCase("chores not found")) {
                                            tvNoChore.setVisibility(View.VISIBLE);
                                        } else {
                                            showAlert(jsonObject.optString("message", Constants.GenericErrorMsg));
                                        }
                                    }
                                } catch (JSONException e1) {
                                    showAlert(Constants.GenericErrorMsg);
                                }
                            } else {
                                showAlert(Constants.GenericErrorMsg);
                            }

                        }
                    });
        } else {
            AlertUtils.showAlert(getContext(), Constants.noInternetAccess, Constants.verifyYourConnection);
        }
    }

    /**
     * A swipe only stops the spinner and does not fetch chores again.
     */
    @Override
    public void onRefresh() {
        mSwipeRefreshLayout.setRefreshing(false);

    }
}
