/*
 * Shows the still-open chores (status 0) of the kid currently selected in storage, as a vertical
 * list loaded from the server when the view is created. After inflation, initView wires the list
 * and the add button, then onViewCreated calls getCurrentChore, which sends an Ion request with
 * the three auth headers and, on success, turns the "chores" array into choreList and the
 * adapter's data. A long press hands the chore at that position to the hosting HomeActivity, and
 * the add button swaps AddChoreFragment into a child container. The last child fragment shown is
 * remembered so permission and activity results can be passed on to it.
 */
package com.pelrovo.app.gosave.fragment.chores;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.pelrovo.app.gosave.R;
import com.pelrovo.app.gosave.activities.HomeActivity;
import com.pelrovo.app.gosave.adapters.CurrentChoresAdapter;
import com.pelrovo.app.gosave.fragment.BaseFragment;
import com.pelrovo.app.gosave.listeners.OnChoreClickListener;
import com.pelrovo.app.gosave.models.Chore;
import com.pelrovo.app.gosave.utils.AlertUtils;
import com.pelrovo.app.gosave.utils.Constants;
import com.pelrovo.app.gosave.utils.GenaricUtils;
import com.pelrovo.app.gosave.utils.MainStorageUtils;
import com.pelrovo.app.gosave.utils.NetworkUtil;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class CurrentChoresFragment extends BaseFragment implements OnChoreClickListener,View.OnClickListener {
    private RecyclerView rvChores;
    private TextView noChoreFound;
    private Button btnAddNewChore;
    private CurrentChoresAdapter currentChoresAdapter;
    /**
     * Set only by parseResponce and handed to the adapter as the same list, so adapter positions
     * index straight into it; null until the first successful load.
     */
    private List<Chore> choreList;
    /**
     * Last child fragment given to changeFragment, null until the add button is pressed; it is the
     * target for forwarded results.
     */
    private BaseFragment fragment;

    public CurrentChoresFragment() {
        // Required empty public constructor
    }

    @Override
    public String getFragmentTag() {return "currentChoreFragment";}

    @Override
    public String getTitle() {
        return "Current Chore";    }

    @Override
    public void onClickListener(int position) {

    }

    /**
     * The host activity must be a HomeActivity, or this cast throws ClassCastException.
     */
    @Override
    public void onLongClickListener(int position) {
        ((HomeActivity)getActivity()).openButtonSheet(choreList.get(position));
    }

    @Override
    public void onCheckChangeListener(int position, boolean isChecked) {

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_current_chores, container, false);
        initView(view);
        return view;
    }

    private void initView(View view) {
        rvChores = view.findViewById(R.id.rv_chores);
        // The fragment itself is passed as the adapter's OnChoreClickListener, so row events
        // arrive in the three listener methods above.
        currentChoresAdapter = new CurrentChoresAdapter(getContext(), this);
        LinearLayoutManager llManager = new LinearLayoutManager(getContext(),
                RecyclerView.VERTICAL,false);
        rvChores.setLayoutManager(llManager);
        rvChores.setAdapter(currentChoresAdapter);

        btnAddNewChore = view.findViewById(R.id.btn_assign_chore);
        btnAddNewChore.setOnClickListener(this);

        noChoreFound = view.findViewById(R.id.tv_no_data);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Loading starts here, after onCreateView has run initView, so the adapter and the
        // empty-state text exist before the callback touches them.
        getCurrentChore();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_assign_chore:
                changeFragment(new AddChoreFragment());
                break;
        }
    }

    /**
     * Uses the child fragment manager, so the replaced container lives inside this fragment's
     * layout; addToBackStack(null) lets Back pop the added fragment.
     */
    public void changeFragment(BaseFragment fragment) {
        this.fragment = fragment;
        FragmentManager fragmentManager =  getChildFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.replace(R.id.new_chores_fragment_container, fragment);
        fragmentTransaction.addToBackStack(null);
        fragmentTransaction.commit();
    }

    /**
     * The query is built by concatenation, e.g. a selected kid with id 7 gives current_Chores +
     * "?kid_id=7&status=0".
     */
    public void getCurrentChore() {
        if (NetworkUtil.isNetworkConnectionAvailable(getContext())) {

            AlertUtils.showProgress(getActivity());

            Ion.with(this)

                    .load(Constants.URLS.current_Chores
                            + "?kid_id=" + MainStorageUtils.getSelectedKid(getContext()).getId()
                            + "&" + "status=0")

                    .setHeader(Constants.TOKEN, MainStorageUtils.getDataFromDefaultSharedPref(getContext(), Constants.TOKEN))
                    .setHeader(Constants.CLIENT, MainStorageUtils.getDataFromDefaultSharedPref(getContext(), Constants.CLIENT))
                    .setHeader(Constants.UID, MainStorageUtils.getDataFromDefaultSharedPref(getContext(), Constants.UID))

                    .asString().withResponse()

                    .setCallback(new FutureCallback<com.koushikdutta.ion.Response<String>>() {

                        @Override
                        public void onCompleted(Exception e, com.koushikdutta.ion.Response<String> response) {

                            // Dismissed before any branch, so the dialog opened in getCurrentChore
                            // closes on success, server error and failure alike.
                            AlertUtils.dismissProgress();

                            // A failed request leaves response or its result null, with the cause
                            // in e; both show the generic error.
                            if (response != null && response.getResult() != null) {

                                try {

                                    // Response headers go to saveUpdatedHeaders before the body is
                                    // parsed, so this happens even when the body then fails as
                                    // JSON.
                                    GenaricUtils.saveUpdatedHeaders(getContext(), response.getHeaders());

                                    JSONObject json = new JSONObject(response.getResult());

                                    // A missing or non-boolean "success" counts as false.
                                    if (json.optBoolean("success",false)) {

                                        parseResponce(json);

                                    } else if (json.optString("message", Constants.GenericErrorMsg).equals("Chores not found")) {

                                        // Only the exact, case-sensitive message "Chores not
                                        // found" is treated as an empty list, showing the
                                        // placeholder instead of an alert.
                                        noChoreFound.setVisibility(View.VISIBLE);

                                    } else {

                                        // Any other failure shows the server's message, or the
                                        // generic text when "message" is absent.
                                        showAlert(json.optString("message", Constants.GenericErrorMsg));

                                    }

                                } catch (JSONException e1) {

                                    // Reached when the body is not a JSON object.
                                    showAlert(Constants.GenericErrorMsg);

                                }


                            } else {

                                showAlert(Constants.GenericErrorMsg);

                            }

                        }

                    });

        } else {

            // Offline, no request is sent and no progress dialog is shown.
            AlertUtils.showAlert(getContext(), Constants.noInternetAccess, Constants.verifyYourConnection);

        }

    }

    private void showAlert(String Message) {
        AlertUtils.showAlert(getContext(), Constants.ErrorAlertTitle, Message);
    }

    private void parseResponce(JSONObject responce)  {
        // Gson maps the "chores" array to a List<Chore> via the TypeToken's generic type; this one
        // list becomes both the field and the adapter data.
        final List<Chore> choreList = new Gson().fromJson(responce.optJSONArray("chores").toString(),new TypeToken<List<Chore>>() {}.getType());
        this.choreList = choreList;
        currentChoresAdapter.setData(choreList);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Passed on only when a child fragment was opened here; otherwise only the default
        // handling runs.
        if (fragment != null ) {
            fragment.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (fragment != null) {
            fragment.onActivityResult(requestCode, resultCode, data);
        }
    }
}
