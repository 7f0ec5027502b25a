/*
 * Shows a form for sending a one-off allowance to the selected kid. The amount is held as whole
 * and decimal text views that CustomDecimalPicker fills through the OnNumberSelectListener
 * callbacks. The done button validates the fields and posts to allowances_OneOff with
 * added_to_goal "0". A bottom sheet item chooses between that saving request and a goal request
 * with added_to_goal "1". On success the local kid savings and the host header are updated, and
 * SuccessFragment is placed in this fragment's own cont_fragment container. The suggestions link
 * asks the parent AllowancesMainFragment to switch tabs.
 */
package com.pelrovo.app.gosave.fragment.allowances;

import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.kennyc.bottomsheet.BottomSheet;
import com.kennyc.bottomsheet.BottomSheetListener;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.Response;
import com.koushikdutta.ion.builder.Builders;
import com.pelrovo.app.gosave.R;
import com.pelrovo.app.gosave.activities.HomeActivity;
import com.pelrovo.app.gosave.customView.CustomDecimalPicker;
import com.pelrovo.app.gosave.fragment.BaseFragment;
import com.pelrovo.app.gosave.fragment.SuccessFragment;
import com.pelrovo.app.gosave.listeners.OnNumberSelectListener;
import com.pelrovo.app.gosave.utils.AlertUtils;
import com.pelrovo.app.gosave.utils.Constants;
import com.pelrovo.app.gosave.utils.GenaricUtils;
import com.pelrovo.app.gosave.utils.MainStorageUtils;
import com.pelrovo.app.gosave.utils.NetworkUtil;

import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

public class OneOffAllowanceFragment extends BaseFragment implements View.OnClickListener, OnNumberSelectListener, BottomSheetListener {

    EditText etTitle;
    private TextView tvWhole, tvDecimal, tvSelectFromPrevious;
    private Button btnSendAlloance;

    public OneOffAllowanceFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_one_off_allowance, container, false);
        // Views and listeners are bound before the view is returned, so clicks work from the first
        // frame.
        initView(view);
        return view;
    }

    private void initView(View view) {
        tvWhole = view.findViewById(R.id.tv_value_whole);
        tvDecimal = view.findViewById(R.id.tv_value_decimal);
        tvSelectFromPrevious = view.findViewById(R.id.tv_select_from_suggestions);
        etTitle = view.findViewById(R.id.ed_title);
        btnSendAlloance = view.findViewById(R.id.btn_done);

        tvWhole.setOnClickListener(this);
        tvDecimal.setOnClickListener(this);
        tvSelectFromPrevious.setOnClickListener(this);
        btnSendAlloance.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        // A click on either amount field opens the same picker, which is given both current texts
        // as its starting value.
        switch (view.getId()) {
            case R.id.btn_done:
                if (validateFields()) {
                    sendSavingAllownce();
                }
                break;
            case R.id.tv_select_from_suggestions:
                openSuggestionsView();
                break;
            case R.id.tv_value_whole:
            case R.id.tv_value_decimal:
                CustomDecimalPicker.showDecimalPicker(getActivity(), this, tvWhole.getText().toString(), tvDecimal.getText().toString());
        }
    }

    void openSuggestionsView() {

        // Does nothing unless this fragment is hosted inside AllowancesMainFragment.
        Fragment parentFragment = getParentFragment();
        if (parentFragment instanceof AllowancesMainFragment)
            ((AllowancesMainFragment) parentFragment).setSuggestionFragment();

    }

    private void sendSavingAllownce() {
        // When offline, only the connection alert is shown and no request is sent.
        if (NetworkUtil.isNetworkConnectionAvailable(getContext())) {
            AlertUtils.showProgress(getActivity());
            // Auth headers come from default shared preferences. The amount is the two texts
            // joined by a dot, so a whole part of "12" and a decimal text of "50" send "12.50".
            Ion.with(this).load(Constants.URLS.allowances_OneOff)
                    .setTimeout(Constants.TIMEOUT).setHeader(Constants.TOKEN,
                    MainStorageUtils.getDataFromDefaultSharedPref(getContext(),
                            Constants.TOKEN)).setHeader(Constants.CLIENT, MainStorageUtils.getDataFromDefaultSharedPref(getContext(), Constants.CLIENT))
                    .setHeader(Constants.UID, MainStorageUtils.getDataFromDefaultSharedPref(getContext(), Constants.UID))
                    .setBodyParameter("kid_id", Integer.toString(MainStorageUtils.getSelectedKid(getContext()).getId()))
                    .setBodyParameter("title", etTitle.getText().toString())
                    .setBodyParameter("amount", tvWhole.getText().toString() + "." + tvDecimal.getText().toString())
                    .setBodyParameter("added_to_goal", "0")
                    .asString().withResponse()
                    .setCallback(new FutureCallback<Response<String>>() {
                        @Override
                        public void onCompleted(Exception e, Response<String> response) {
                            // Progress is dismissed first on every completion, including failures.
                            // When the response is null, the generic alert is shown.
                            AlertUtils.dismissProgress();
                            if (response != null && !response.equals("")) {
                                if (response.getResult() != null) {
                                    try {
                                        // Headers are saved before the body is parsed, so updated
                                        // auth values are kept even when the body is not valid
                                        // JSON or reports failure.
                                        GenaricUtils.saveUpdatedHeaders(getContext(), response.getHeaders());
                                        JSONObject jObj = new JSONObject(response.getResult());
                                        // A body without a "success" key counts as a failure.
                                        if (jObj.optBoolean("success", false)) {
                                            // The same joined texts are parsed again for the local
                                            // total, so "12" and "50" add 12.5 to the selected
                                            // kid's saving.
                                            MainStorageUtils.addSelectedkidSaving(getContext(), Double.parseDouble(tvWhole.getText().toString()+"."+tvDecimal.getText().toString()));
                                            ((HomeActivity)getActivity()).setKidInHeaderData(MainStorageUtils.getSelectedKid(getContext()));
                                            ((HomeActivity)getActivity()).getProfileData();
                                            // Success is shown inside this fragment's
                                            // cont_fragment, not by replacing the whole screen.
                                            changeFragment(new SuccessFragment());
                                        } else {
                                            // The server's message is shown if present, otherwise
                                            // the generic error.
                                            showAlert(jObj.optString("message", Constants.GenericErrorMsg));
                                        }
                                    } catch (JSONException js) {
                                        showAlert(Constants.GenericErrorMsg);
                                    }
                                } else {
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
     * Sends the same request as sendSavingAllownce except that added_to_goal is "1". It is reached
     * only from onSheetItemSelected. requireNonNull throws if the fragment has no context.
     */
    private void sendGoalAllownce() {
        if (NetworkUtil.isNetworkConnectionAvailable(Objects.requireNonNull(getContext()))) {
            AlertUtils.showProgress(getActivity());
            Ion.with(this).load(Constants.URLS.allowances_OneOff)
                    .setTimeout(Constants.TIMEOUT).setHeader(Constants.TOKEN,
                    MainStorageUtils.getDataFromDefaultSharedPref(getContext(),
                            Constants.TOKEN)).setHeader(Constants.CLIENT, MainStorageUtils.getDataFromDefaultSharedPref(getContext(), Constants.CLIENT))
                    .setHeader(Constants.UID, MainStorageUtils.getDataFromDefaultSharedPref(getContext(), Constants.UID))
                    .setBodyParameter("kid_id", Integer.toString(MainStorageUtils.getSelectedKid(getContext()).getId()))
                    .setBodyParameter("title", etTitle.getText().toString())
                    .setBodyParameter("amount", tvWhole.getText().toString() + "." + tvDecimal.getText().toString())
                    .setBodyParameter("added_to_goal", "1")
                    .asString().withResponse()
                    .setCallback(new FutureCallback<Response<String>>() {
                        @Override
                        public void onCompleted(Exception e, Response<String> response) {
                            AlertUtils.dismissProgress();
                            if (response != null && !response.equals("")) {
                                if (response.getResult() != null) {
                                    try {
                                        GenaricUtils.saveUpdatedHeaders(getContext(), response.getHeaders());
                                        JSONObject jObj = new JSONObject(response.getResult());
                                        if (jObj.optBoolean("success", false)) {
                                            // Unlike the saving path, success here shows the
                                            // server message and does not call getProfileData.
                                            Toast.makeText(getContext(), jObj.optString("message"), Toast.LENGTH_LONG).show();
                                            // The kid's savings grow only when the goal completed and passed the allowance on.
                                            if (jObj.optString("message").equals("Goal Completed and Allowance transferred to Kid savings"))
                                            MainStorageUtils.addSelectedkidSaving(getContext(), Double.parseDouble(tvWhole.getText().toString()+"."+tvDecimal.getText().toString()));
                                            ((HomeActivity)getActivity()).setKidInHeaderData(MainStorageUtils.getSelectedKid(getContext()));
                                            // The header is refreshed even when the savings total
                                            // was left unchanged.
                                            changeFragment(new SuccessFragment());
                                        } else {
                                            showAlert(jObj.optString("message", Constants.GenericErrorMsg));
                                        }
                                    } catch (JSONException js) {
                                        showAlert(Constants.GenericErrorMsg);
                                    }
                                } else {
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

    // All of whole part, decimal part and title must be filled in
    private boolean validateFields() {
        String message;
        if (!tvWhole.getText().toString().isEmpty() && !tvDecimal.getText().toString().isEmpty()
                && !etTitle.getText().toString().isEmpty()) {
            // A null message means every field is filled; the non-null branch below shows the
            // alert and blocks the request.
            message = null;
        } else {
            // Only emptiness is checked, so a whole part of "0" passes.
            message = "Please fill all fields ";
        }
        if (message != null) {
            showAlert(message);
            return false;
        }
        return true;
    }

    @Override
    public void onNumberSelectedListeners(double value) {

    }

    @Override
    public void onWholeNumberSelectedListeners(int value) {
        tvWhole.setText(Integer.toString(value));
    }


    @Override
    public void onDecimalNumberSelectedListeners(int value) {
        // The decimal part goes through GenaricUtils formatting before display, and that text is
        // what gets joined after the dot when sending.
        tvDecimal.setText(GenaricUtils.getFormatedNumber(value));
    }

    public void changeFragment(Fragment fragment) {
        FragmentTransaction fragmentTransaction = getChildFragmentManager().beginTransaction();
        fragmentTransaction.replace(R.id.cont_fragment, fragment);
        // commitAllowingStateLoss lets this run from a network callback after the state has been
        // saved, without throwing.
        fragmentTransaction.commitAllowingStateLoss();
        // The send button is hidden during the swap and shown again 500 ms later.
        btnSendAlloance.setVisibility(View.GONE);
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                btnSendAlloance.setVisibility(View.VISIBLE);
            }
        }, 500);
    }

    @Override
    public void onSheetShown(@NonNull BottomSheet bottomSheet, @Nullable Object o) {

    }

    @Override
    public void onSheetItemSelected(@NonNull BottomSheet bottomSheet, MenuItem item, @Nullable Object o) {
        // The addAllowance item sends the saving request; any other item sends the goal request.
        if (item.getItemId() == R.id.addAllowance)
            sendSavingAllownce();
        else
            sendGoalAllownce();
    }

    @Override
    public void onSheetDismissed(@NonNull BottomSheet bottomSheet, @Nullable Object o, int i) {

    }

    private void showAlert(String message) {
        // Every error alert in this form uses the shared ErrorAlertTitle.
        AlertUtils.showAlert(getContext(), Constants.ErrorAlertTitle, message);
    }

    @Override
    public String getFragmentTag() {
        return "oneOff";
    }

    @Override
    public String getTitle() {
        return "One Off";
    }

}
