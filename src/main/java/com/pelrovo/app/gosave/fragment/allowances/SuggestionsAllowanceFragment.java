/*
 * Lets a parent send a one-off allowance to the selected kid, with a title picked from
 * server-suggested chores and an amount split into whole and decimal text fields. On view creation
 * the fragment fetches suggestions, and picking one fills both amount fields with the chore's
 * amount. The done button and the bottom sheet both post to the same one-off endpoint, differing
 * only in the "added_to_goal" flag. On success, local savings and the activity header are updated
 * and a success screen is swapped into a child container. After a delay the form is reset and the
 * profile is reloaded.
 */
package com.pelrovo.app.gosave.fragment.allowances;

import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.kennyc.bottomsheet.BottomSheet;
import com.kennyc.bottomsheet.BottomSheetListener;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.Response;
import com.pelrovo.app.gosave.R;
import com.pelrovo.app.gosave.activities.HomeActivity;
import com.pelrovo.app.gosave.adapters.CustomAutoCompleteAdapter;
import com.pelrovo.app.gosave.customView.CustomDecimalPicker;
import com.pelrovo.app.gosave.fragment.BaseFragment;
import com.pelrovo.app.gosave.fragment.SuccessFragment;
import com.pelrovo.app.gosave.listeners.OnNumberSelectListener;
import com.pelrovo.app.gosave.models.Chore;
import com.pelrovo.app.gosave.utils.AlertUtils;
import com.pelrovo.app.gosave.utils.Constants;
import com.pelrovo.app.gosave.utils.GenaricUtils;
import com.pelrovo.app.gosave.utils.MainStorageUtils;
import com.pelrovo.app.gosave.utils.NetworkUtil;
import com.pelrovo.app.gosave.utils.SharedData;

import java.util.ArrayList;
import java.util.Locale;
import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

public class SuggestionsAllowanceFragment
        extends BaseFragment
        implements View.OnClickListener, OnNumberSelectListener, BottomSheetListener {
    /**
     * Declared here but never assigned or read in this class.
     */
    private TextView tvSelectFromPrevious;
    /**
     * Hold the amount as two text parts; every request and local savings update joins them as
     * whole + "." + decimal, so "2" and "50" become "2.50".
     */
    private TextView tvWhole, tvDecimal;

    private Button btnSendAlloance;
    /**
     * Suggested chores parsed from the last successful suggestions response; null until that
     * response arrives.
     */
    private ArrayList<Chore> choreList;
    /**
     * Title input whose drop-down lists the suggested chores once parseResponce attaches the
     * adapter.
     */
    AutoCompleteTextView etTitle;




    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The layout must contain the amount views, the title field, the done button and the
        // cont_fragment container used by changeFragment.
        View view = inflater.inflate(R.layout.fragment_suggestions_allowance, container, false);
        initView(view);
        return view;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Suggestions are requested only after initView has bound etTitle, because parseResponce
        // attaches the adapter to it.
        getSuggestionChore();
    }

    @Override
    public String getTitle() {
        return "Suggestion Fragment";
    }

    @Override
    public String getFragmentTag() {
        return "suggestionsFragment";
    }

    private void initView(View view) {
        tvWhole = view.findViewById(R.id.tv_value_whole);
        tvDecimal = view.findViewById(R.id.tv_value_decimal);
        etTitle = view.findViewById(R.id.ed_title);
        btnSendAlloance = view.findViewById(R.id.btn_done);
        tvWhole.setOnClickListener(this);
        tvDecimal.setOnClickListener(this);
        btnSendAlloance.setOnClickListener(this);
        // Opening the drop-down on every touch, together with threshold 0 set later, shows the
        // whole suggestion list before anything is typed.
        etTitle.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                etTitle.showDropDown();
                // Returning false lets the touch go on to normal handling, so the caret and
                // keyboard still behave as usual.
                return false;
            }
        });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_value_whole:
            case R.id.tv_value_decimal:
                // The picker starts from the current field texts, and its choice comes back
                // through the whole and decimal callbacks below.
                CustomDecimalPicker
                        .showDecimalPicker(getActivity(), this, tvWhole
                                .getText()
                                .toString(), tvDecimal.getText().toString());
                break;
            case R.id.btn_done:
                // The done button always takes the savings path; only the bottom sheet can reach
                // the goal path.
                if (validateFields()) {
                    sendSavingAllownce();
                }
                break;
        }
    }

    //get suggested chores for the title drop-down
    public void getSuggestionChore() {

        if (NetworkUtil.isNetworkConnectionAvailable(getContext())) {

            AlertUtils.showProgress(getActivity());
            // Authenticated GET that sends the token, client and uid headers read from default
            // shared preferences.
            Ion.with(this)
                    .load(Constants.URLS.allowances_Suggestion)
                    .setHeader(Constants.TOKEN, MainStorageUtils.getDataFromDefaultSharedPref(getContext(), Constants.TOKEN))
                    .setHeader(Constants.CLIENT, MainStorageUtils.getDataFromDefaultSharedPref(getContext(), Constants.CLIENT))
                    .setHeader(Constants.UID, MainStorageUtils.getDataFromDefaultSharedPref(getContext(), Constants.UID))

                    .asString()
                    .withResponse()
                    .setCallback(new FutureCallback<Response<String>>() {

                        @Override
                        public void onCompleted(Exception e, Response<String> result) {
                            AlertUtils.dismissProgress();

                            // A null result or null body, such as after a failed request, falls
                            // through to the generic alert.
                            if (result != null && result.getResult() != null) {
                                try {
                                    // Response headers are saved before parsing, so the next
                                    // request uses the latest stored header values.
                                    GenaricUtils.saveUpdatedHeaders(getContext(), result.getHeaders());
                                    JSONObject reponsObject = new JSONObject(result.getResult());
                                    if (reponsObject.optBoolean("success", false)) {
                                        parseResponce(reponsObject);
                                    } else {
                                        // An unsuccessful reply saying "chores not found" (in any
                                        // letter case) is treated as an empty list and shows no
                                        // alert; any other message is shown to the user.
                                        if (!reponsObject.optString("message", Constants.GenericErrorMsg).equalsIgnoreCase("chores not found")) {
                                            showAlert(reponsObject.optString("message", Constants.GenericErrorMsg));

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

    private void parseResponce(JSONObject reponsObject) {
        Gson gson = new Gson();
        // The "suggestions" array is turned back into a JSON string so Gson can map it to a list
        // of Chore through the TypeToken.
        choreList = gson.fromJson(reponsObject
                .optJSONArray("suggestions")
                .toString(), new TypeToken<ArrayList<Chore>>() {
        }.getType());

        CustomAutoCompleteAdapter customAutoCompleteAdapter =
                new CustomAutoCompleteAdapter(getContext(), R.layout.simple_dropdown_item_1line, etTitle, choreList);
        etTitle.setAdapter(customAutoCompleteAdapter);
        etTitle.setThreshold(0);
        // The adapter is also registered as a TextWatcher, so it sees each edit to the title.
        etTitle.addTextChangedListener(customAutoCompleteAdapter);
        // Selection covers highlight changes such as keyboard navigation, while the click listener
        // below covers touch picks; both fill the amount the same way.
        etTitle.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                Chore object = (Chore) parent.getItemAtPosition(position);
                tvWhole.setText(Integer.toString((int) object.getAmount()));
                // Cents are rounded rather than truncated because the fraction is inexact: for
                // 3.07, the fraction is 0.0699… and times 100 gives 6.99…, which rounds to 7 and
                // prints as "07", while 2.5 gives "50".
                tvDecimal.setText(String.format(Locale.US, "%02d",
                        (int) Math.round(100 * (object.getAmount() - Math.floor(object.getAmount())))));
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        etTitle.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                Chore object = (Chore) parent.getItemAtPosition(position);
                tvWhole.setText(Integer.toString((int) object.getAmount()));
                tvDecimal.setText(String.format(Locale.US, "%02d",
                        (int) Math.round(100 * (object.getAmount() - Math.floor(object.getAmount())))));


            }
        });
        // Filtering with empty text right after setup fills the list, so the first touch shows
        // every suggestion.
        customAutoCompleteAdapter.filterItems("");
    }

    @Override
    public void onNumberSelectedListeners(double number) {

    }

    @Override
    public void onWholeNumberSelectedListeners(int number) {
        tvWhole.setText(Integer.toString(number));
    }

    @Override
    public void onDecimalNumberSelectedListeners(int number) {
        // The decimal part is formatted by GenaricUtils before display, unlike the whole part,
        // which is printed as a plain integer.
        tvDecimal.setText(GenaricUtils.getFormatedNumber(number));
    }

    //send one-off allowance to the api, added to the kid's savings rather than a goal
    private void sendSavingAllownce() {

        if (NetworkUtil.isNetworkConnectionAvailable(getContext())) {

            AlertUtils.showProgress(getActivity());
            Ion.with(this)
                    .load(Constants.URLS.allowances_OneOff)
                    .setHeader(Constants.TOKEN, MainStorageUtils.getDataFromDefaultSharedPref(getContext(), Constants.TOKEN))
                    .setHeader(Constants.CLIENT, MainStorageUtils.getDataFromDefaultSharedPref(getContext(), Constants.CLIENT))
                    .setHeader(Constants.UID, MainStorageUtils.getDataFromDefaultSharedPref(getContext(), Constants.UID))
                    .setBodyParameter("kid_id", Integer.toString(MainStorageUtils.getSelectedKid(getContext()).getId()))
                    .setBodyParameter("title", etTitle.getText().toString())
                    .setBodyParameter("amount", tvWhole.getText().toString() + "." + tvDecimal.getText().toString())
                    .setBodyParameter("added_to_goal", "0")
                    .asString()
                    .withResponse()
                    .setCallback(new FutureCallback<Response<String>>() {

                        @Override
                        public void onCompleted(Exception e, Response<String> result) {
                            AlertUtils.dismissProgress();

                            if (result != null && result.getResult() != null) {
                                try {
                                    GenaricUtils.saveUpdatedHeaders(getContext(), result.getHeaders());
                                    JSONObject reponsObject = new JSONObject(result.getResult());
                                    if (reponsObject.optBoolean("success", false)) {
                                        // On success the same joined amount is added to the
                                        // locally stored savings, and the header is redrawn from
                                        // that updated kid, so the screen matches without a
                                        // reload.
                                        MainStorageUtils
                                                .addSelectedkidSaving(getContext(), Double
                                                        .parseDouble(tvWhole.getText()
                                                                             .toString() + "." + tvDecimal.getText()
                                                                             .toString()));
                                        ((HomeActivity) getActivity())
                                                .setKidInHeaderData(MainStorageUtils
                                                                            .getSelectedKid(getContext()));
                                        // A fresh SuccessFragment is passed in; changeFragment
                                        // shows it and later resets the form.
                                        changeFragment(new SuccessFragment());
                                    } else {
                                        showAlert(reponsObject.optString("message", Constants.GenericErrorMsg));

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


    //send one-off allowance to the api, added to the kid's goal
    private void sendGoalAllownce() {

        // Unlike the savings path, a missing context throws here instead of being passed on.
        if (NetworkUtil.isNetworkConnectionAvailable(Objects.requireNonNull(getContext()))) {

            AlertUtils.showProgress(getActivity());
            Ion.with(this)
                    .load(Constants.URLS.allowances_OneOff)
                    .setHeader(Constants.TOKEN, MainStorageUtils.getDataFromDefaultSharedPref(getContext(), Constants.TOKEN))
                    .setHeader(Constants.CLIENT, MainStorageUtils.getDataFromDefaultSharedPref(getContext(), Constants.CLIENT))
                    .setHeader(Constants.UID, MainStorageUtils.getDataFromDefaultSharedPref(getContext(), Constants.UID))
                    .setBodyParameter("kid_id", Integer.toString(MainStorageUtils.getSelectedKid(getContext()).getId()))
                    .setBodyParameter("title", etTitle.getText().toString())
                    .setBodyParameter("amount", tvWhole.getText().toString() + "." + tvDecimal.getText().toString())
                    .setBodyParameter("added_to_goal", "1")
                    .asString()
                    .withResponse()
                    .setCallback(new FutureCallback<Response<String>>() {

                        @Override
                        public void onCompleted(Exception e,
                                                Response<String> result) {
                            AlertUtils.dismissProgress();

                            if (result != null && result.getResult() != null) {
                                try {
                                    GenaricUtils.saveUpdatedHeaders(getContext(), result.getHeaders());
                                    JSONObject reponsObject = new JSONObject(result.getResult());
                                    if (reponsObject.optBoolean("success", false)) {
                                        // Marks shared data as needing a refresh; changeFragment
                                        // clears the flag again about 1.5 seconds later, after
                                        // reloading the profile.
                                        SharedData.getInstance().setRefreshRequired(true);
                                        // The server's message is always shown as a toast here,
                                        // because it also tells whether the goal completed.
                                        Toast.makeText(getContext(), reponsObject.optString("message"), Toast.LENGTH_LONG)
                                                .show();

                                        // The kid's savings grow only when the goal completed and
                                        // passed the allowance on.
                                        if (reponsObject.optString("message")
                                                .equals("Goal Completed and Allowance transferred to Kid savings"))
                                        MainStorageUtils
                                                .addSelectedkidSaving(getContext(), Double
                                                        .parseDouble(tvWhole.getText()
                                                                             .toString() + "." + tvDecimal
                                                                             .getText()
                                                                             .toString()));
                                        ((HomeActivity) getActivity())
                                                .setKidInHeaderData(MainStorageUtils
                                                                            .getSelectedKid(getContext()));

                                        changeFragment(new SuccessFragment());
                                    } else {
                                        showAlert(reponsObject.optString("message", Constants.GenericErrorMsg));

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
     * Checks only that the title and both amount texts are non-empty; the amount's value and
     * format are not checked here.
     */
    private boolean validateFields() {
        String message = null;
        if (tvWhole.getText().toString().isEmpty() || tvDecimal.getText().toString().isEmpty() || etTitle.getText()
                .toString()
                .isEmpty()) {
            message = "Please fill all fields ";
        }
        if (message != null) {
            showAlert(message);
            return false;
        }
        return true;
    }

    //maintain Fragment For transaction
    public void changeFragment(final Fragment fragment) {

        // The child fragment manager is used, so the success screen replaces content inside this
        // fragment's own cont_fragment container rather than the activity's.
        FragmentManager manager = getChildFragmentManager();
        FragmentTransaction transaction = manager.beginTransaction();
        // A new instance of the same class is created by name and shown at once; the exact object
        // passed in is swapped in later by the delayed task.
        transaction.replace(R.id.cont_fragment, Fragment.instantiate(getActivity(), fragment.getClass().getName()));
        transaction.commitAllowingStateLoss();
        // The send button stays hidden until the form reset, which blocks a second submission
        // during the 1.5 second success display.
        btnSendAlloance.setVisibility(View.GONE);
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // Nothing to show once the screen has been left.
                if (!isAdded()) return;
                // Replacing with the passed instance after 1.5 seconds; the isAdded check above
                // keeps this from running on a fragment that has left the screen.
                getChildFragmentManager().beginTransaction().replace(R.id.cont_fragment, fragment).commitAllowingStateLoss();
                // Ten milliseconds later the refresh, progress and go-home flags are cleared and
                // the activity reloads profile data.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        SharedData.getInstance().setRefreshRequired(false);
                        SharedData.getInstance().setDisableProgress(false);
                        SharedData.getInstance().setGoToHome(false);
                        ((HomeActivity) getActivity()).getProfileData();
                    }
                }, 10);
                // The form returns to an empty title and an amount of 0.00, matching the "0" and
                // "00" field formats.
                etTitle.setText("");
                tvDecimal.setText("00");
                tvWhole.setText("0");

                btnSendAlloance.setVisibility(View.VISIBLE);
            }
        }, 1500);
    }


    /**
     * Every error path in this class goes through this, using the shared error title.
     */
    private void showAlert(String message) {
        AlertUtils.showAlert(getContext(), Constants.ErrorAlertTitle, message);
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onSheetShown(@NonNull BottomSheet bottomSheet, @Nullable Object object) {

    }

    @Override
    public void onSheetItemSelected(@NonNull BottomSheet bottomSheet, MenuItem menuItem, @Nullable Object object) {
        // The addAllowance item sends to savings; any other item in the sheet sends to the goal.
        if (menuItem.getItemId() == R.id.addAllowance) {
            sendSavingAllownce();
        } else {
            sendGoalAllownce();
        }
    }

    @Override
    public void onSheetDismissed(@NonNull BottomSheet bottomSheet, @Nullable Object object, int i) {

    }
}
