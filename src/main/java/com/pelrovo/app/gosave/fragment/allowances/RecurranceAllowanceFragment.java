/*
 * Shows the selected kid's recurring allowances in one RecyclerView, loaded with Ion GET requests
 * that carry auth headers read from the default shared preferences. The view setup registers a
 * local "kidSelected" receiver and starts the first load. Pull-to-refresh, the clear button, an
 * empty search and a kid change all reload the full list, while the keyboard search action loads a
 * list filtered by title. Both request paths check the JSON "success" flag, map the body with
 * Gson, and hand the model to parseResponce, which groups the entries into daily and weekly. With
 * no kid selected, no request is made: search is disabled, the host's add button is hidden and
 * only placeholder rows are shown.
 */
package com.pelrovo.app.gosave.fragment.allowances;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.Response;
import com.pelrovo.app.gosave.R;
import com.pelrovo.app.gosave.activities.HomeActivity;
import com.pelrovo.app.gosave.adapters.DailyTransactionsAdapter;
import com.pelrovo.app.gosave.fragment.BaseFragment;
import com.pelrovo.app.gosave.models.RecurringAllowanceMainModel;
import com.pelrovo.app.gosave.utils.AlertUtils;
import com.pelrovo.app.gosave.utils.Constants;
import com.pelrovo.app.gosave.utils.GenaricUtils;
import com.pelrovo.app.gosave.utils.MainStorageUtils;
import com.pelrovo.app.gosave.utils.NetworkUtil;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class RecurranceAllowanceFragment extends BaseFragment implements View.OnClickListener {
    /**
     * Clear button for the search field; the text watcher keeps it visible only while the field
     * holds text.
     */
    ImageView closeBtn;
    SwipeRefreshLayout swipeRefreshLayout;
    RecyclerView dailyRecyclerView;
    RecyclerView weeklyRecyclerView;
    TextView dailyEmptyView;
    TextView weeklyEmptyView;
    EditText searchField;
    /**
     * Fires on the local "kidSelected" broadcast. It re-applies the rule that search is usable
     * only with a selected kid, then reloads the list for whichever kid is now selected.
     */
    private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            searchField.setEnabled(MainStorageUtils.getSelectedKid(getContext()) != null);
            getTransactionsChore();
        }
    };

    @Override
    public String getFragmentTag() {
        return "recuranceAllowance";
    }

    @Override
    public String getTitle() {
        return "Recurance Allownace";
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_recurrance_allowance, container, false);
        initView(view);
        return view;
    }

    private void initView(View view) {
        closeBtn = (ImageView) view.findViewById(R.id.closeBtn);
        dailyRecyclerView = (RecyclerView) view.findViewById(R.id.dailyRecyclerView);
        swipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.swipeRefreshLayout);
        searchField = (EditText) view.findViewById(R.id.searchField);
        LinearLayoutManager llm = new LinearLayoutManager(getContext());
        LinearLayoutManager wllm = new LinearLayoutManager(getContext());
        llm.setOrientation(LinearLayoutManager.VERTICAL);
        wllm.setOrientation(LinearLayoutManager.VERTICAL);
        dailyRecyclerView.setLayoutManager(llm);
        // Registered on every view creation and unregistered in onDestroy, so kid changes refresh
        // this screen for as long as the fragment lives.
        LocalBroadcastManager.getInstance(getContext()).registerReceiver(mMessageReceiver,
                new IntentFilter("kidSelected"));
        // The first load runs only after swipeRefreshLayout and dailyRecyclerView are assigned,
        // because getTransactionsChore sets the refresh spinner and the adapter on them.
        getTransactionsChore();
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                getTransactionsChore();
            }
        });


        // Only the keyboard's search action runs a query; returning true consumes it. Any other
        // action returns false so the default editor handling still runs.
        searchField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    search(searchField.getText().toString());
                    return true;
                }
                return false;
            }
        });



        searchField.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Toggles the clear button on every edit. For example, typing "a" shows it and
                // deleting back to an empty field hides it.
                if(searchField.getText().toString().length()>0)
                    closeBtn.setVisibility(View.VISIBLE);
                else
                    closeBtn.setVisibility(View.GONE);
            }

            @Override
            public void afterTextChanged(Editable s) {

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {


            }

        });

        closeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clearing the text also fires the watcher, which hides the clear button. The
                // reload then brings back the unfiltered list.
                searchField.setText("");
                getTransactionsChore();
            }
        });

        // Sets the starting enabled state with the same rule the broadcast receiver applies later:
        // enabled only when a kid is selected.
        if (MainStorageUtils.getSelectedKid(getContext()) != null)
            searchField.setEnabled(true);
        else
            searchField.setEnabled(false);
    }

    /**
     * Runs a title-filtered request for non-empty input, for example "pocket money" is sent as
     * title=pocket%20money&is_recurring=true. Empty input falls back to the full unfiltered load.
     */
    private void search(String str) {

        if (str.length() > 0) {
            if (NetworkUtil.isNetworkConnectionAvailable(getContext())) {

                swipeRefreshLayout.setRefreshing(true);
                // The kid-id header reads getId() from the selected kid, so this path relies on a
                // kid being selected. The search field is enabled only in that case.
                Ion.with(this)
                        .load("GET", Constants.URLS.recurring_transactions + "?title=" + Uri.encode(str) + "&is_recurring=true").setTimeout(Constants.TIMEOUT)
                        .setHeader(Constants.TOKEN, MainStorageUtils.getDataFromDefaultSharedPref(getContext(), Constants.TOKEN))
                        .setHeader(Constants.CLIENT, MainStorageUtils.getDataFromDefaultSharedPref(getContext(), Constants.CLIENT))
                        .setHeader(Constants.UID, MainStorageUtils.getDataFromDefaultSharedPref(getContext(), Constants.UID))
                        .setHeader("kid-id", Integer.toString(MainStorageUtils.getSelectedKid(getContext()).getId()))
                        .asString()
                        .withResponse()
                        .setCallback(new FutureCallback<Response<String>>() {
                            @Override
                            public void onCompleted(Exception e, Response<String> result) {
                                // The spinner is stopped before any branch runs, so it clears on
                                // success, on an error response and on a parse failure alike.
                                swipeRefreshLayout.setRefreshing(false);
                                // A null result means the request itself failed, with the reason
                                // in e. That case shows the generic error alert rather than an
                                // empty view.
                                if (result != null && !result.equals("")) {
                                    if (result.getResult() != null) {
                                        try {
                                            // Response headers are stored before the body is
                                            // parsed, so they are kept even when the body is not
                                            // valid JSON or reports failure.
                                            GenaricUtils.saveUpdatedHeaders(getContext(), result.getHeaders());
                                            JSONObject jsonObject = new JSONObject(result.getResult());
                                            // optBoolean with a false default treats a missing
                                            // "success" key the same as an explicit false.
                                            boolean success = jsonObject.optBoolean("success", false);
                                            if (success) {
                                                Gson gson = new GsonBuilder().create();
                                                // The body is parsed twice: org.json reads only the
                                                // success flag, and Gson builds the typed model that
                                                // parseResponce groups.
                                                RecurringAllowanceMainModel mainModel = gson.fromJson(result.getResult(), RecurringAllowanceMainModel.class);
                                                if (mainModel != null)
                                                    parseResponce(mainModel);

                                            } else {
                                                allEmptyView();
                                            }
                                        } catch (JSONException e1) {
                                            allEmptyView();
                                        }

                                    } else {
                                        allEmptyView();
                                    }

                                } else {
                                    showAlert(Constants.GenericErrorMsg);
                                }
                            }
                        });
            } else {
                // When offline, no request is sent and the user gets the no-connection alert
                // instead.
                AlertUtils.showAlert(getContext(), Constants.noInternetAccess, Constants.verifyYourConnection);
                allEmptyView();
            }
        } else {
            getTransactionsChore();
        }
    }

    @Override
    public void onDestroy() {
        LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(mMessageReceiver);
        super.onDestroy();
    }

    @Override
    public void onClick(View v) {

        switch (v.getId()) {

        }
    }

    /**
     * Public so other code can trigger a reload. When a kid is selected, it fetches the full
     * recurring list for that kid; otherwise it builds the placeholder-only list locally and makes
     * no request.
     */
    public void getTransactionsChore() {
        if (MainStorageUtils.getSelectedKid(getContext()) != null) {
            if (NetworkUtil.isNetworkConnectionAvailable(getContext())) {

                // The spinner stays on until the Ion callback clears it.
                swipeRefreshLayout.setRefreshing(true);
                Ion.with(this)
                        .load("GET", Constants.URLS.recurring_transactions).setTimeout(Constants.TIMEOUT)
                        .setHeader(Constants.TOKEN, MainStorageUtils.getDataFromDefaultSharedPref(getContext(), Constants.TOKEN))
                        .setHeader(Constants.CLIENT, MainStorageUtils.getDataFromDefaultSharedPref(getContext(), Constants.CLIENT))
                        .setHeader(Constants.UID, MainStorageUtils.getDataFromDefaultSharedPref(getContext(), Constants.UID))
                        .setHeader("kid-id", Integer.toString(MainStorageUtils.getSelectedKid(getContext()).getId()))
                        .asString()
                        .withResponse()
                        .setCallback(new FutureCallback<Response<String>>() {
                            @Override
                            public void onCompleted(Exception e, Response<String> result) {
                                // Same response handling as in search: stop the spinner, store the
                                // headers, check "success", then map with Gson.
                                swipeRefreshLayout.setRefreshing(false);
                                if (result != null && !result.equals("")) {
                                    if (result.getResult() != null) {
                                        try {
                                            GenaricUtils.saveUpdatedHeaders(getContext(), result.getHeaders());
                                            JSONObject jsonObject = new JSONObject(result.getResult());
                                            boolean success = jsonObject.optBoolean("success", false);
                                            if (success) {
                                                Gson gson = new GsonBuilder().create();
                                                RecurringAllowanceMainModel mainModel = gson.fromJson(result.getResult(), RecurringAllowanceMainModel.class);
                                                if (mainModel != null)
                                                    parseResponce(mainModel);

                                            } else {
                                                allEmptyView();
                                            }
                                        } catch (JSONException e1) {
                                            allEmptyView();
                                        }

                                    } else {
                                        allEmptyView();
                                    }

                                } else {
                                    showAlert(Constants.GenericErrorMsg);
                                }
                            }
                        });
            } else {
                AlertUtils.showAlert(getContext(), Constants.noInternetAccess, Constants.verifyYourConnection);
                allEmptyView();
            }
            ((HomeActivity) getContext()).setAddButtonVisibility(View.VISIBLE);
        } else {
            ((HomeActivity) getContext()).setAddButtonVisibility(View.GONE);
            // These lists start empty, so both size checks below always pass. The adapter always
            // gets exactly one daily placeholder followed by one weekly placeholder.
            ArrayList<RecurringAllowanceMainModel.AllowanceList> daily = new ArrayList<>();
            ArrayList<RecurringAllowanceMainModel.AllowanceList> weekly = new ArrayList<>();
            ArrayList<RecurringAllowanceMainModel.AllowanceList> all = new ArrayList<>();
            // Placeholder entries so both the daily and the weekly section are shown
            if (daily.size() == 0) {
                RecurringAllowanceMainModel.AllowanceList rs = new RecurringAllowanceMainModel.AllowanceList();
                rs.setIs_daily(1);
                daily.add(rs);
            }
            if (weekly.size() == 0) {
                RecurringAllowanceMainModel.AllowanceList rs = new RecurringAllowanceMainModel.AllowanceList();
                rs.setIs_daily(0);
                weekly.add(rs);
            }
            all.addAll(daily);
            all.addAll(weekly);
            if (all.size() > 0)
                dailyRecyclerView.setAdapter(new DailyTransactionsAdapter(getContext(), all));
        }
    }

    /**
     * Splits the entries by is_daily. A value of 1 goes to daily and any other value goes to
     * weekly, with the original order kept within each group. Daily entries always come before
     * weekly ones in the combined list.
     */
    private void parseResponce(RecurringAllowanceMainModel mainModel) {
        ArrayList<RecurringAllowanceMainModel.AllowanceList> daily = new ArrayList<>();
        ArrayList<RecurringAllowanceMainModel.AllowanceList> weekly = new ArrayList<>();
        ArrayList<RecurringAllowanceMainModel.AllowanceList> all = new ArrayList<>();
        // Example: entries with is_daily values [1, 0, 1] give daily = 2 and weekly = 1, so all =
        // [daily, daily, weekly].
        for (int i = 0; i < mainModel.getAllowance().size(); i++) {
            if (mainModel.getAllowance().get(i).getIs_daily() == 1)
                daily.add(mainModel.getAllowance().get(i));
            else
                weekly.add(mainModel.getAllowance().get(i));
        }

        // A group with no entries gets one placeholder carrying only the is_daily value. For
        // example, a response with two daily entries and no weekly ones produces three rows, the
        // last being a weekly placeholder.
        if (daily.size() == 0) {
            RecurringAllowanceMainModel.AllowanceList rs = new RecurringAllowanceMainModel.AllowanceList();
            rs.setIs_daily(1);
            daily.add(rs);
        }
        if (weekly.size() == 0) {
            RecurringAllowanceMainModel.AllowanceList rs = new RecurringAllowanceMainModel.AllowanceList();
            rs.setIs_daily(0);
            weekly.add(rs);
        }
        all.addAll(daily);
        all.addAll(weekly);
        // Each group holds at least one row after the placeholder step, so this check always
        // passes and a fresh adapter replaces the previous one.
        if (all.size() > 0)
            dailyRecyclerView.setAdapter(new DailyTransactionsAdapter(getContext(), all));
    }

    /**
     * Every alert sent through this helper uses the shared error title with the given message.
     */
    private void showAlert(String str) {
        AlertUtils.showAlert(getContext(), Constants.ErrorAlertTitle, str);
    }

    private void allEmptyView() {
    }

    /**
     * These helpers each swap a list and its empty-state text, so exactly one view of the pair is
     * visible.
     */
    private void handleDailyEmptyView() {
        dailyRecyclerView.setVisibility(View.GONE);
        dailyEmptyView.setVisibility(View.VISIBLE);
    }

    private void handleDailyDataView() {
        dailyRecyclerView.setVisibility(View.VISIBLE);
        dailyEmptyView.setVisibility(View.GONE);
    }

    private void weeklyEmptyView() {
        weeklyRecyclerView.setVisibility(View.GONE);
        weeklyEmptyView.setVisibility(View.VISIBLE);
    }

    private void weeklyDataView() {
        weeklyRecyclerView.setVisibility(View.VISIBLE);
        weeklyEmptyView.setVisibility(View.GONE);
    }
}
