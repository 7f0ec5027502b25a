/*
 * Shows the selected kid's single savings goal as a title, current and needed amounts, a
 * percentage and a circular progress bar, and lets the user cancel it, verify it once it reaches
 * 100 percent, or pick a new one from a bottom sheet when none exists. onResume fills the screen
 * from the locally stored kid through setData, while an "added_to_goal" broadcast reloads it from
 * the server in showGoal. The cancel, verify and load requests all send the token, client and uid
 * headers from shared preferences, and save the headers of each reply. The button label is the
 * only state that tells onClick whether to cancel or verify.
 */
package com.pelrovo.app.gosave.fragment.goals;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.kennyc.bottomsheet.BottomSheet;
import com.kennyc.bottomsheet.BottomSheetListener;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.Response;
import com.mikhaellopez.circularprogressbar.CircularProgressBar;
import com.pelrovo.app.gosave.R;
import com.pelrovo.app.gosave.activities.HomeActivity;
import com.pelrovo.app.gosave.activities.SimpleFragmentActivity;
import com.pelrovo.app.gosave.fragment.BaseFragment;
import com.pelrovo.app.gosave.listeners.ChangeFragment;
import com.pelrovo.app.gosave.models.Goal;
import com.pelrovo.app.gosave.utils.AlertUtils;
import com.pelrovo.app.gosave.utils.Constants;
import com.pelrovo.app.gosave.utils.GenaricUtils;
import com.pelrovo.app.gosave.utils.MainStorageUtils;
import com.pelrovo.app.gosave.utils.NetworkUtil;
import com.pelrovo.app.gosave.utils.SharedData;
import com.squareup.picasso.Picasso;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

public class GoalFragment extends BaseFragment implements View.OnClickListener, BottomSheetListener {


    private TextView tvTitle;
    private TextView tvSavingNeeded;
    private TextView tvCurrentSaving;
    private TextView tvPercentage;
    private Button btnCancel;
    ChangeFragment changeFragment;
    private CircularProgressBar progress;
    /**
     * Root view kept from onViewCreated so that cancelGoal and showGoal can run initView on it
     * again after a server reply; both check it for null first.
     */
    View goalView;


    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host activity must implement ChangeFragment, or this cast throws ClassCastException
        // while the fragment attaches.
        changeFragment = (ChangeFragment) context;
    }

    /**
     * Holds the goal image, or the add-goal picture once a goal is cancelled; a tap on it opens
     * the goal sheet only while the screen is in its empty state.
     */
    CircleImageView circleImageView;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_goal, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        goalView = view;
        initView(goalView);
    }

    private void initView(View view) {
        circleImageView = view.findViewById(R.id.profile_image);
        tvTitle = view.findViewById(R.id.tv_title);
        tvSavingNeeded = view.findViewById(R.id.tv_saving_needed);
        tvCurrentSaving = view.findViewById(R.id.tv_current_saving);
        tvPercentage = view.findViewById(R.id.tv_ceompletion_percentage);
        progress = view.findViewById(R.id.circularProgress);
        btnCancel = view.findViewById(R.id.btn_cancel);
        // Listens for "added_to_goal" on the local broadcast bus; onDestroy unregisters it. initView
        // runs again after a cancel or reload, so an earlier registration is dropped first.
        LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(mMessageReceiver);
        LocalBroadcastManager.getInstance(getContext()).registerReceiver(mMessageReceiver,
                new IntentFilter("added_to_goal"));
        setViewClickListener();

    }

    /**
     * Runs when another screen reports that money was added to a goal: it fetches the goal again
     * and asks the host, which must be a HomeActivity, to reload the profile.
     */
    private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            showGoal();
            ((HomeActivity) getActivity()).getProfileData();
        }
    };

    private void setViewClickListener() {
        btnCancel.setOnClickListener(this);
    }

    /**
     * Fills the views from a locally held goal; a null goal puts the screen into the empty state
     * that onClick recognises by the "?" text.
     */
    public void setData(Goal goal) {
        if (goal == null) {
            progress.setProgress(0f);
            tvSavingNeeded.setText("?");
            tvCurrentSaving.setText("?");
            tvPercentage.setVisibility(View.INVISIBLE);
            btnCancel.setVisibility(View.INVISIBLE);
            // The image listener is set only in the empty state, but stays set afterwards, which
            // is why onClick also checks for "?" before opening the sheet.
            circleImageView.setOnClickListener(this);
            return;
        } else {
            tvTitle.setText(goal.getTitle());
            tvPercentage.setVisibility(View.VISIBLE);
            btnCancel.setVisibility(View.VISIBLE);
            tvCurrentSaving.setText(GenaricUtils.getFormatedPrice(goal.getSaving()));
            tvSavingNeeded.setText(GenaricUtils.getFormatedPrice(goal.getAmount()));
            // Both values hold the same ratio: the double goes to the formatted label and the
            // float to the progress bar. For example, saving 200 of an amount of 200 gives 100,
            // which also switches the button to "Verify" below.
            double perce = goal.getSaving() / goal.getAmount() * 100;
            float percentage = (float) ((goal.getSaving() / goal.getAmount()) * 100);
            progress.setProgress(percentage);
            tvPercentage.setText(GenaricUtils.getFormatedPercentage(perce));
            // The white rounded placeholder shows until Picasso has loaded the goal image into the
            // circle.
            Picasso.with(getContext()).load(goal.getImage()).placeholder(R.drawable.ic_rounded_white).into(circleImageView);
            // From 100 percent up the button label changes to "Verify", and the button verifies the
            // goal instead of cancelling it.
            btnCancel.setText(percentage >= 100 ? "Verify" : "Cancel goal");


        }


    }

    @Override
    public void onClick(View v) {
        // Only the cancel button and the profile image are handled; any other view id falls
        // through with no action.
        switch (v.getId()) {
            case R.id.btn_cancel:
                // The action is chosen from the label that setData wrote, so the "Verify" literal
                // here and there must stay identical, or a finished goal would be cancelled
                // instead of verified.
                if (btnCancel.getText().toString().equals("Verify")) verifyGoal();
                else cancelGoal();
                break;
            case R.id.profile_image:
                // Checks for the "?" text that setData(null) and cancelGoal write; while a goal is
                // shown, taps on the image do nothing.
                if (tvSavingNeeded.getText().equals("?")) {
                    new BottomSheet.Builder(Objects.requireNonNull(getActivity()), R.style.MyBottomSheetStyle).setSheet(R.menu.goal_sheet).setListener(this).show();
                }
                break;
        }
    }


    /**
     * Deletes the current goal on the server and, on success, clears the screen the same way
     * setData(null) does, also blanking the title and loading the add-goal picture. It needs a
     * selected kid with a goal, because both ids are read from it. A reply without a true
     * "success" flag leaves the screen as it was and shows no message.
     */
    private void cancelGoal() {
        if (NetworkUtil.isNetworkConnectionAvailable(getContext())) {
            AlertUtils.showProgress(getActivity());
            // Sends goal_id and kid_id as form body parameters of a DELETE request; the progress
            // dialog shown just before this is closed first in the callback, whatever the outcome.
            Ion.with(this).load("DELETE", Constants.URLS.deleteGoal).setHeader(Constants.TOKEN, MainStorageUtils.getDataFromDefaultSharedPref(getContext(), Constants.TOKEN)).setHeader(Constants.CLIENT, MainStorageUtils.getDataFromDefaultSharedPref(getContext(), Constants.CLIENT)).setHeader(Constants.UID, MainStorageUtils.getDataFromDefaultSharedPref(getContext(), Constants.UID)).setBodyParameter("goal_id", Integer.toString(MainStorageUtils.getSelectedKid(getContext()).getGoal().getId())).setBodyParameter("kid_id", Integer.toString(MainStorageUtils.getSelectedKid(getContext()).getId())).asString().withResponse().setCallback(new FutureCallback<Response<String>>() {
                @Override
                public void onCompleted(Exception e, Response<String> result) {
                    AlertUtils.dismissProgress();
                    // A null response or body, such as after a network error, ends in the generic
                    // error alert; the exception is not shown.
                    if (result != null && result.getResult() != null) {
                        try {
                            GenaricUtils.saveUpdatedHeaders(getContext(), result.getHeaders());
                            JSONObject respnseObject = new JSONObject(result.getResult());
                            if (respnseObject.optBoolean("success", false)) {
                                progress.setProgress(0f);
                                tvSavingNeeded.setText("?");
                                tvCurrentSaving.setText("?");
                                tvTitle.setText("");
                                tvPercentage.setVisibility(View.INVISIBLE);
                                btnCancel.setVisibility(View.INVISIBLE);
                                // The home flag and the refresh flag on the SharedData singleton
                                // are read elsewhere; here the home flag is cleared while a
                                // refresh is requested.
                                SharedData.getInstance().setGoToHome(false);
                                ((HomeActivity) getActivity()).getProfileData();
                                SharedData.getInstance().setRefreshRequired(true);
                                Picasso.with(getContext()).load(R.drawable.ic_add_goal).into(circleImageView);
                                // Rebinds the views and the receiver on the kept root view, after
                                // the views have been set to the empty state.
                                if(goalView!=null){
                                    initView(goalView);
                                }
                            }
                        } catch (JSONException ex) {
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
     * The fragment to show is handed over through the SharedData singleton, so it must be set
     * before SimpleFragmentActivity starts and reads it.
     */
    private void openAddGoal() {
        SharedData.getInstance().setSelectedFragment(new ProductListFragment());
        Intent intent = new Intent(getActivity(), SimpleFragmentActivity.class);
        startActivity(intent);
    }

    /**
     * Replaces whatever sits in cont_parent with the given fragment, using the child fragment
     * manager, so that container must be inside this fragment's layout; commit only schedules the
     * change.
     */
    public void changeFragment(Fragment frag) {
        FragmentManager manager = getChildFragmentManager();
        FragmentTransaction transaction = manager.beginTransaction();
        transaction.replace(R.id.cont_parent, frag);
        transaction.commit();


    }

    /**
     * Asks the server to verify the current goal with the same ids and headers as cancelGoal. On
     * success it leaves this screen as it is and, one second later, sets the refresh,
     * disable-progress and go-home flags, shows a toast and reloads the profile. On failure it
     * shows the server's "message", or the generic text when that field is absent.
     */
    private void verifyGoal() {
        if (NetworkUtil.isNetworkConnectionAvailable(getContext())) {
            AlertUtils.showProgress(getActivity());
            Ion.with(this).load("POST", Constants.URLS.verifyGoal).setHeader(Constants.TOKEN, MainStorageUtils.getDataFromDefaultSharedPref(getContext(), Constants.TOKEN)).setHeader(Constants.CLIENT, MainStorageUtils.getDataFromDefaultSharedPref(getContext(), Constants.CLIENT)).setHeader(Constants.UID, MainStorageUtils.getDataFromDefaultSharedPref(getContext(), Constants.UID)).setBodyParameter("goal_id", Integer.toString(MainStorageUtils.getSelectedKid(getContext()).getGoal().getId())).setBodyParameter("kid_id", Integer.toString(MainStorageUtils.getSelectedKid(getContext()).getId())).asString().withResponse().setCallback(new FutureCallback<Response<String>>() {
                @Override
                public void onCompleted(Exception e, Response<String> result) {
                    AlertUtils.dismissProgress();
                    if (result != null && result.getResult() != null) {
                        try {
                            JSONObject respnseObject;
                            GenaricUtils.saveUpdatedHeaders(getContext(), result.getHeaders());
                            respnseObject = new JSONObject(result.getResult());

                            if (respnseObject.optBoolean("success", false)) {
                                new Handler().postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        // The delayed task can run after the fragment has left its
                                        // activity, where getContext and getActivity are null, so
                                        // it stops there.
                                        if (!isAdded()) return;
                                        SharedData.getInstance().setRefreshRequired(true);
                                        SharedData.getInstance().setDisableProgress(true);
                                        SharedData.getInstance().setGoToHome(true);
                                        Toast.makeText(getContext(), "Goal Verified", Toast.LENGTH_LONG).show();
                                        ((HomeActivity) getActivity()).getProfileData();
                                    }
                                }, 1000);

                            } else {
                                String message = respnseObject.optString("message", Constants.GenericErrorMsg);
                                showAlert(message);
                            }
                        } catch (JSONException ex) {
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
     * Loads the selected kid's goal from the server, appending the kid id to the URL, and after
     * one second writes it into the views. Unlike setData it shows the raw doubles (50.0 for a
     * saving of 50) rather than formatted prices. A reply whose "success" flag is not true changes
     * nothing and shows nothing.
     */
    private void showGoal() {

        if (NetworkUtil.isNetworkConnectionAvailable(getContext())) {
            Ion.with(this).load("GET", Constants.URLS.SHOWGOAL + MainStorageUtils.getSelectedKid(getContext()).getId()).setHeader(Constants.TOKEN, MainStorageUtils.getDataFromDefaultSharedPref(getContext(), Constants.TOKEN)).setHeader(Constants.CLIENT, MainStorageUtils.getDataFromDefaultSharedPref(getContext(), Constants.CLIENT)).setHeader(Constants.UID, MainStorageUtils.getDataFromDefaultSharedPref(getContext(), Constants.UID)).asString().withResponse().setCallback(new FutureCallback<Response<String>>() {
                @Override
                public void onCompleted(Exception e, Response<String> result) {
                    AlertUtils.dismissProgress();
                    if (result != null && result.getResult() != null) {
                        JSONObject jsonObject;
                        try {
                            GenaricUtils.saveUpdatedHeaders(getContext(), result.getHeaders());
                            jsonObject = new JSONObject(result.getResult());
                            if (jsonObject.optBoolean("success", false)) {
                                new Handler().postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (!isAdded()) return;
                                        try {
                                            // getJSONObject throws when "goal" is missing or is
                                            // not an object; that case is only printed to the log,
                                            // so the old values stay on screen.
                                            JSONObject jsonObject2 = new JSONObject(String.valueOf(jsonObject.getJSONObject("goal")));
                                            tvCurrentSaving.setText(String.valueOf(jsonObject2.optDouble("saving")));
                                            tvSavingNeeded.setText(String.valueOf(jsonObject2.optDouble("amount")));
                                            tvTitle.setText(String.valueOf(jsonObject2.optString(Constants.Tittle)));

                                            // optDouble returns NaN for a missing key, so the
                                            // percentage follows from it; for example, saving 50.0
                                            // of an amount of 200.0 gives 50.0 / 200.0 * 100 =
                                            // 25.0, and the bar gets 25f.
                                            double percentage = jsonObject2.optDouble("saving") / jsonObject2.optDouble("amount") * 100;
                                            float percentageVal = (float) ((jsonObject2.optDouble("saving") / jsonObject2.optDouble("amount")) * 100);
                                            Picasso.with(getContext()).load(jsonObject2.optString("image")).placeholder(R.drawable.ic_add_goal).into(circleImageView);
                                            progress.setProgress(percentageVal);
                                            tvPercentage.setText(GenaricUtils.getFormatedPercentage(percentage));
                                            btnCancel.setVisibility(View.VISIBLE);
                                            tvPercentage.setVisibility(View.VISIBLE);
                                            tvPercentage.setText(GenaricUtils.getFormatedPercentage(percentage));
                                           // Running initView again unregisters the receiver
                                           // before registering it, so reloads never leave two
                                           // registrations.
                                           if(goalView!=null){
                                               initView(goalView);
                                           }

                                        } catch (JSONException jex) {
                                            jex.printStackTrace();

                                        }
                                    }
                                }, 1000);
                            }
                        } catch (JSONException ex) {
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
     * Every failure path in this class ends here, with the shared error title and the given
     * message.
     */
    private void showAlert(String msg) {
        AlertUtils.showAlert(getContext(), Constants.ErrorAlertTitle, msg);
    }

    /**
     * Refreshes from the locally stored kid, not from the server, each time the screen returns;
     * getSelectedKid must not return null here.
     */
    @Override
    public void onResume() {
        super.onResume();
        setData(MainStorageUtils.getSelectedKid(getContext()).getGoal());

    }

    /**
     * Unregisters the receiver that initView registered, so no broadcast can reach this fragment
     * once it is destroyed.
     */
    @Override
    public void onDestroy() {
        LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(mMessageReceiver);
        super.onDestroy();
    }


    @Override
    public void onSheetShown(@NonNull BottomSheet bottomSheet, @Nullable Object object) {

    }

    @Override
    public void onSheetItemSelected(@NonNull BottomSheet bottomSheet, MenuItem menuItem, @Nullable Object object) {
        // Both sheet entries open SimpleFragmentActivity with a different fragment: the product
        // list, or the form for a custom goal.
        switch (menuItem.getItemId()) {
            case R.id.productList:
                openAddGoal();
                break;
            case R.id.customProduct:
                SharedData.getInstance().setSelectedFragment(new AddGoalFragment());
                Intent intent = new Intent(getActivity(), SimpleFragmentActivity.class);
                startActivity(intent);
                break;

        }
    }

    @Override
    public void onSheetDismissed(@NonNull BottomSheet bottomSheet, @Nullable Object object, int i) {

    }

    @Override
    public String getFragmentTag() {
        return "goal";
    }

    @Override
    public String getTitle() {
        return "Goal";
    }
}
