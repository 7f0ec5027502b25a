/*
 * Fetches notifications from the server and lists them, or shows a no-data message. onCreateView
 * sets up the views and a kidSelected local broadcast receiver, onViewCreated starts the first
 * fetch and wires pull to refresh, and each of these paths calls getNotifications. A reply
 * reporting success is mapped with Gson and handed to parseResponce, which picks between the list
 * and the empty message; other outcomes show an alert. The host must be HomeActivity, since the
 * header title and add button are set through it.
 */
package com.pelrovo.app.gosave.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.gson.GsonBuilder;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.Response;
import com.pelrovo.app.gosave.R;
import com.pelrovo.app.gosave.activities.HomeActivity;
import com.pelrovo.app.gosave.adapters.NotificationAdapterChild;
import com.pelrovo.app.gosave.models.Notification;
import com.pelrovo.app.gosave.models.NotificationModelMain;
import com.pelrovo.app.gosave.utils.AlertUtils;
import com.pelrovo.app.gosave.utils.Constants;
import com.pelrovo.app.gosave.utils.GenaricUtils;
import com.pelrovo.app.gosave.utils.MainStorageUtils;
import com.pelrovo.app.gosave.utils.NetworkUtil;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 *NotificationFragment Screen
 */
public class NotificationFragment extends BaseFragment {

    private TextView tvNodata;
    private RecyclerView rvNotifications;
    private NotificationAdapterChild notoficationsAdapter;
    private List<Notification> notificationsList;
    SwipeRefreshLayout swipeRefreshLayout;


    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_notification, container, false);
        initView(view);
        return view;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The first fetch runs here, after initView has found swipeRefreshLayout, which
        // getNotifications uses at once.
        getNotifications();
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                getNotifications();
            }
        });
    }

    private void initView(View view) {
        // Each kidSelected local broadcast fetches the notifications again; the receiver is
        // unregistered in onDestroy.
        LocalBroadcastManager.getInstance(getContext()).
                registerReceiver(mMessageReceiver,
                        new IntentFilter("kidSelected"));
        ((HomeActivity) getContext()).setHeadertitle("Notifications");

        ((HomeActivity) getContext()).setAddButtonVisibility(View.GONE);
        swipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.swipeRefreshLayout);
        tvNodata = (TextView) view.findViewById(R.id.tv_no_data);
        rvNotifications = (RecyclerView) view.findViewById(R.id.rv_notifications);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false);
        rvNotifications.setLayoutManager(linearLayoutManager);
        notificationsList = new ArrayList<>();


    }

    private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            getNotifications();
        }
    };

    @Override
    public void onDestroy() {
        LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(mMessageReceiver);

        super.onDestroy();

    }

    /**
     * Offline it only shows a no-internet alert; otherwise it starts an asynchronous GET carrying
     * the token, client and uid headers read from the default shared preferences, and handles the
     * reply in the callback.
     */
    public void getNotifications() {
        if (NetworkUtil.isNetworkConnectionAvailable(getContext())) {
            swipeRefreshLayout.setRefreshing(true);
            Ion.with(this)
                    .load("GET", Constants.URLS.getNotification)
                    .setTimeout(Constants.TIMEOUT)
                    .setHeader(Constants.TOKEN, MainStorageUtils.getDataFromDefaultSharedPref(getContext(), Constants.TOKEN))
                    .setHeader(Constants.CLIENT, MainStorageUtils.getDataFromDefaultSharedPref(getContext(), Constants.CLIENT))
                    .setHeader(Constants.UID, MainStorageUtils.getDataFromDefaultSharedPref(getContext(), Constants.UID))
                    .asString()
                    .withResponse()
                    .setCallback(new FutureCallback<Response<String>>() {
                        @Override
                        public void onCompleted(Exception e, Response<String> result) {
                            // The spinner is stopped before any branch so every outcome, errors
                            // included, ends the refresh indicator.
                            swipeRefreshLayout.setRefreshing(false);

                            if (result != null && !result.equals("")) {
                                if (result.getResult() != null) {
                                    try {
                                        // The response headers go to
                                        // GenaricUtils.saveUpdatedHeaders before the body is
                                        // parsed, so they are saved even when the body then fails
                                        // to parse or reports failure.
                                        GenaricUtils.saveUpdatedHeaders(getContext(), result.getHeaders());
                                        JSONObject jsonResult = new JSONObject(result.getResult());
                                        // A missing or false success flag counts as failure; the
                                        // body is parsed twice, once as a JSONObject for the flag
                                        // and message and once by Gson into NotificationModelMain.
                                        if (jsonResult.optBoolean("success", false)) {
                                            NotificationModelMain notificationModelMain = new GsonBuilder().create().fromJson(result.getResult(), NotificationModelMain.class);

                                            if (notificationModelMain != null) {
                                                parseResponce(notificationModelMain);

                                            }
                                        } else {
                                            String message = jsonResult.optString("message", Constants.GenericErrorMsg);
                                            // The No Notification message, matched without regard
                                            // to case, is treated as an empty list rather than an
                                            // error; any other message, or the generic one when
                                            // none is sent, is shown in an alert.
                                            if (message.equalsIgnoreCase("No Notification")) {
                                                tvNodata.setVisibility(View.VISIBLE);
                                                rvNotifications.setVisibility(View.GONE);

                                            } else {
                                                showAlert(jsonResult.optString("message", Constants.GenericErrorMsg));

                                            }

                                        }
                                    } catch (JSONException e1) {
                                        // Malformed JSON, a null body and a null response all end
                                        // in the same generic error alert.
                                        showAlert(Constants.GenericErrorMsg);
                                    }
                                } else {
                                    showAlert(Constants.GenericErrorMsg);
                                }

                            } else {
                                showAlert(Constants.GenericErrorMsg);
                            }
                        }
                    })


            ;
        } else {
            // When offline, no request is sent and this method does not start the spinner.
            AlertUtils.showAlert(getContext(), Constants.noInternetAccess, Constants.verifyYourConnection);
        }


    }

    private void showAlert(String message) {
        AlertUtils.showAlert(getContext(), Constants.ErrorAlertTitle, message);
    }

    /**
     * A new NotificationAdapterChild replaces the old adapter on every successful fetch;
     * getNotifications on the model must be non-null, since its size is read directly, and an
     * empty list shows the no-data text.
     */
    private void parseResponce(NotificationModelMain notificationModelMain) {
        if (notificationModelMain.getNotifications().size() > 0) {
            tvNodata.setVisibility(View.GONE);
            notoficationsAdapter = new NotificationAdapterChild(notificationModelMain.getNotifications(), getActivity());
            rvNotifications.setVisibility(View.VISIBLE);
            rvNotifications.setAdapter(notoficationsAdapter);
        } else {
            tvNodata.setVisibility(View.VISIBLE);
            rvNotifications.setVisibility(View.GONE);
        }
    }


    @Override
    public String getTitle() {
        return "Notifications";
    }

    @Override
    public String getFragmentTag() {
        return "notification";
    }
}
