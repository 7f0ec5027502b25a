/*
 * Lists allowance transactions for the kid currently stored as selected, fetched from the
 * transactions endpoint with stored auth headers and a kid-id header, in a vertical RecyclerView
 * that swaps with an empty-state text view. A list load runs when the view is created, on
 * pull-to-refresh and on each local "kidSelected" broadcast. The search box sends a
 * title-filtered, non-recurring query when the keyboard search action fires, and the close button
 * clears the box and reloads the full list. Both requests share one callback shape: stop the
 * refresh spinner, save the response headers, then either fill the adapter from the "allowance"
 * array or show the empty view, with a generic error alert when the response or its JSON is
 * unusable.
 */
package com.pelrovo.app.gosave.fragment.allowances;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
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
import com.google.gson.reflect.TypeToken;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.Response;
import com.pelrovo.app.gosave.R;
import com.pelrovo.app.gosave.activities.HomeActivity;
import com.pelrovo.app.gosave.adapters.TransactionsAdapter;
import com.pelrovo.app.gosave.fragment.BaseFragment;
import com.pelrovo.app.gosave.models.Allowance;
import com.pelrovo.app.gosave.utils.AlertUtils;
import com.pelrovo.app.gosave.utils.Constants;
import com.pelrovo.app.gosave.utils.GenaricUtils;
import com.pelrovo.app.gosave.utils.MainStorageUtils;
import com.pelrovo.app.gosave.utils.NetworkUtil;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class TransactionFragment extends BaseFragment{


    /**
     * Shown in place of the list when no kid is selected, when the server does not report success,
     * or when the parsed array has no items.
     */
    TextView transaactionsEmptyView;
    SwipeRefreshLayout swipeRefreshLayout;
    private RecyclerView rvTransactions;
    private TransactionsAdapter transactionsAdapter;
    /**
     * Replaced by a fresh list on each successful parse; the adapter receives the same reference.
     */
    private List<Allowance> allownces;
    EditText searchField;
    ImageView closeBtn;

    /**
     * Reloads through getTransactionsList, so a newly selected kid gets a fresh request and a
     * cleared selection falls back to the empty view. It is registered in initView and
     * unregistered in onDestroy.
     */
    private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            getTransactionsList();
        }
    };


    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Views are only inflated here; binding and the first load happen in onViewCreated once
        // the view exists.
        return inflater.inflate(R.layout.fragment_transaction, container, false);
    }

    /**
     * Binds the views, attaches a new adapter with a linear layout, registers the broadcast
     * receiver and sets up the search listeners. The search field is enabled only when a selected
     * kid is stored, because a search reads that kid's id for its kid-id header.
     */
    private void initView(View view) {
        closeBtn = (ImageView) view.findViewById(R.id.closeBtn);
        searchField = (EditText) view.findViewById(R.id.searchField);
        swipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.swipeRefreshLayout);
        rvTransactions = (RecyclerView) view.findViewById(R.id.rv_transactions);
        transaactionsEmptyView = (TextView) view.findViewById(R.id.transaactionsEmptyView);
        transactionsAdapter = new TransactionsAdapter(getContext());
        RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false);
        rvTransactions.setLayoutManager(mLayoutManager);
        rvTransactions.setAdapter(transactionsAdapter);

        // Only broadcasts sent through LocalBroadcastManager with the exact action "kidSelected"
        // reach the receiver.
        LocalBroadcastManager.getInstance(getContext()).registerReceiver(mMessageReceiver,
                new IntentFilter("kidSelected"));
        searchField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                // Only the keyboard's search action runs a query, and returning true consumes it.
                // Any other action returns false and keeps the default editor behaviour.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    search(searchField.getText().toString());
                    return true;
                }
                return false;
            }
        });

        searchField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                // The close button tracks whether the box has text. For example, typing "a" shows
                // it, and deleting back to empty hides it.
                if (searchField.getText().toString().length() > 0)
                    closeBtn.setVisibility(View.VISIBLE);
                else
                    closeBtn.setVisibility(View.GONE);
            }
        });

        closeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Clearing the text also hides the close button through the watcher above, and the
                // next call then reloads the unfiltered list.
                searchField.setText("");
                getTransactionsChore();
            }
        });
        if(MainStorageUtils.getSelectedKid(getContext())!=null)
            searchField.setEnabled(true);
        else
            searchField.setEnabled(false);
    }

    /**
     * A non-empty term sends a filtered request when a network connection is available. An empty
     * term skips the network check and falls back to the normal list load, which also respects the
     * selected-kid check.
     */
    private void search(String s) {
        if (s.length() > 0)
            if (NetworkUtil.isNetworkConnectionAvailable(getContext())) {

                swipeRefreshLayout.setRefreshing(true);

                // Uri.encode keeps spaces and reserved characters inside the title parameter. For
                // example, "pocket money" is sent as "pocket%20money", and "&is_recurring=false"
                // is appended after it.
                String url = Constants.URLS.allowances_Transactions + "?title=" + Uri.encode(s);
                url += "&" + "is_recurring=false";

                Ion.with(this)
                        .load("GET", url)
                        .setTimeout(Constants.TIMEOUT)
                        .setHeader(Constants.TOKEN, MainStorageUtils.getDataFromDefaultSharedPref(getContext(), Constants.TOKEN))
                        .setHeader(Constants.CLIENT, MainStorageUtils.getDataFromDefaultSharedPref(getContext(), Constants.CLIENT))
                        .setHeader(Constants.UID, MainStorageUtils.getDataFromDefaultSharedPref(getContext(), Constants.UID))
                        .setHeader("kid-id", Integer.toString(MainStorageUtils.getSelectedKid(getContext()).getId()))
                        .asString().withResponse()
                        .setCallback(new FutureCallback<Response<String>>() {
                            @Override
                            public void onCompleted(Exception e, Response<String> result) {
                                // The spinner is stopped before any outcome is checked, so it also
                                // stops after a failure.
                                swipeRefreshLayout.setRefreshing(false);
                                if (result != null && !result.equals("")) {
                                    if (result.getResult() != null) {
                                        try {
                                            // Headers are saved before the body is parsed, so they
                                            // are kept even when the body turns out not to be
                                            // valid JSON.
                                            GenaricUtils.saveUpdatedHeaders(getContext(), result.getHeaders());
                                            JSONObject response = new JSONObject(result.getResult());
                                            // A missing "success" key counts as false and leads to
                                            // the empty view rather than an alert.
                                            if (response.optBoolean("success", false)) {

                                                // The list is made visible first, and parseResponce
                                                // switches back to the empty view when the array has
                                                // no items.
                                                handleFIlledView();

                                                parseResponce(response);

                                            } else {
                                                handleEmptyView();
                                            }
                                        } catch (JSONException e1) {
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
        else
            getTransactionsList();
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // initView must run before the first load, because the load uses the refresh layout and
        // the empty view that it binds.
        initView(view);
        getTransactionsList();
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                getTransactionsList();
            }
        });
    }

    @Override
    public void onDestroy() {
        // Matches the registration in initView; without it the receiver would keep triggering
        // loads after the fragment is gone.
        LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(mMessageReceiver);
        super.onDestroy();
    }

    /**
     * Loads only when a kid is selected, and shows or hides the host's add button to match. The
     * host context is cast to HomeActivity, so this fragment must be attached to one.
     */
    private void getTransactionsList() {

        if(MainStorageUtils.getSelectedKid(getContext())!=null) {
            getTransactionsChore();
            ((HomeActivity)getContext()).setAddButtonVisibility(View.VISIBLE);
        }else{
            ((HomeActivity)getContext()).setAddButtonVisibility(View.GONE);
            handleEmptyView();
        }

    }

    /**
     * Sends the unfiltered GET for the selected kid; callers reach it only after a kid has been
     * selected, because the kid-id header reads that kid's id.
     */
    public void getTransactionsChore() {

        if (NetworkUtil.isNetworkConnectionAvailable(getContext())) {

            // The refresh indicator stays on until the callback clears it, whatever the outcome.
            swipeRefreshLayout.setRefreshing(true);
            Ion.with(this)
                    .load("GET", Constants.URLS.allowances_Transactions)
                    .setTimeout(Constants.TIMEOUT)
                    .setHeader(Constants.TOKEN, MainStorageUtils.getDataFromDefaultSharedPref(getContext(), Constants.TOKEN))
                    .setHeader(Constants.CLIENT, MainStorageUtils.getDataFromDefaultSharedPref(getContext(), Constants.CLIENT))
                    .setHeader(Constants.UID, MainStorageUtils.getDataFromDefaultSharedPref(getContext(), Constants.UID))
                    .setHeader("kid-id", Integer.toString(MainStorageUtils.getSelectedKid(getContext()).getId()))
                    .asString().withResponse()
                    .setCallback(new FutureCallback<Response<String>>() {
                        @Override
                        public void onCompleted(Exception e, Response<String> result) {

                            swipeRefreshLayout.setRefreshing(false);

                            if (result != null && !result.equals("")) {
                                if (result.getResult() != null) {
                                    try {
                                        GenaricUtils.saveUpdatedHeaders(getContext(), result.getHeaders());
                                        JSONObject response = new JSONObject(result.getResult());
                                        if (response.optBoolean("success", false)) {
                                            handleFIlledView();

                                            parseResponce(response);
                                        } else {
                                            handleEmptyView();
                                        }
                                    } catch (JSONException e1) {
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
            // When offline, no spinner is started and the current list is left as it was; only the
            // connection alert appears.
            AlertUtils.showAlert(getContext(), Constants.noInternetAccess, Constants.verifyYourConnection);
        }
    }

    private void showAlert(String msg) {
        AlertUtils.showAlert(getContext(), Constants.ErrorAlertTitle, msg);
    }

    /**
     * Gson turns the "allowance" JSON array into Allowance objects and hands the list to the
     * adapter. An empty array flips the screen back to the empty view.
     */
    private void parseResponce(JSONObject response) {
        allownces = new Gson().fromJson(response.optJSONArray("allowance").toString(), new TypeToken<List<Allowance>>() {
        }.getType());
        transactionsAdapter.setData(allownces);
        if (allownces.size() == 0)
            handleEmptyView();
    }

    /**
     * Shows the empty-state text and hides the list. It is used when no kid is selected, on an
     * unsuccessful response and for an empty array.
     */
    public void handleEmptyView() {

        transaactionsEmptyView.setVisibility(View.VISIBLE);
        rvTransactions.setVisibility(View.GONE);

    }

    /**
     * Reverse of handleEmptyView; it is called on each successful response, before the parsed list
     * size is known.
     */
    public void handleFIlledView() {
        transaactionsEmptyView.setVisibility(View.GONE);
        rvTransactions.setVisibility(View.VISIBLE);

    }

    @Override
    public String getFragmentTag() {
        return "transactionFrafment";
    }

    @Override
    public String getTitle() {
        return "Transaction Fragment";
    }
}
