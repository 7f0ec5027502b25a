/*
 * Lists trending chores from the server, lets the user pick a single one, and after a confirm step
 * opens AddChoreFragment in a child container with that chore as its "chore" argument. initView
 * wires the views and posts getTrendingChore to the swipe layout; the callback turns the "chores"
 * array into choreList and the adapter's data. selectedIndex, -1 for none, is the shared
 * selection: onCheckChangeListener updates it and tells the adapter, and it decides whether the
 * Assign button shows. Assign swaps itself for a Cancel/Confirm row, Cancel swaps back, and
 * Confirm opens the chosen chore. Pull-to-refresh only clears its spinner.
 */
package com.pelrovo.app.gosave.fragment.chores;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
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
import com.pelrovo.app.gosave.R;
import com.pelrovo.app.gosave.adapters.TrendingChoreAdapter;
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

public class TrendingChoresFragment extends BaseFragment implements OnChoreClickListener, View.OnClickListener, SwipeRefreshLayout.OnRefreshListener {
    private RecyclerView rvChores;
    private Button btnAssignChore;
    private TextView tvNoData;

    private List<Chore> choreList;
    private TrendingChoreAdapter choresAdapter;
    /**
     * -1 means nothing is selected; any other value is a position in both choreList and the
     * adapter.
     */
    private int selectedIndex = -1;

    private Button btnCancel, btnConfirm;
    /**
     * Holds Cancel and Confirm; made visible only by showConfirmationBox.
     */
    LinearLayout contConfirmationButton;

    private SwipeRefreshLayout mSwipeRefreshLayout;


    public TrendingChoresFragment() {
        // Required empty public constructor
    }

    @Override
    public String getFragmentTag() {return "trendingChore";}

    @Override
    public String getTitle() {
        return "Trending Chores";
    }

    @Override
    public void onClickListener(int position) {
    }

    @Override
    public void onLongClickListener(int position) {

    }

    /**
     * Trace with selectedIndex 2: unchecking row 2 clears it to -1, unchecking row 3 moves it to
     * 3, and checking row 5 sets 5; the adapter gets the new index in every case.
     */
    @Override
    public void onCheckChangeListener(int pos, boolean isChecked) {
        if(!isChecked){
            if(selectedIndex == pos){
                selectedIndex = -1;
                choresAdapter.setSelectedChore(selectedIndex);
            } else {
                selectedIndex = pos;
                choresAdapter.setSelectedChore(selectedIndex);
            }
        } else {
            selectedIndex = pos;
            choresAdapter.setSelectedChore(selectedIndex);
        }
        if (selectedIndex == -1) {
            // With nothing selected the confirmation row is hidden too, so Confirm cannot be
            // pressed while selectedIndex is -1.
            btnAssignChore.setVisibility(View.GONE);
            contConfirmationButton.setVisibility(View.GONE);
        } else {
            // Only Assign is shown here; the confirmation row keeps whatever visibility it had.
            btnAssignChore.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_trending_chores, container, false);
        initView(view);
        return view;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        // No loading here; initView already posted the first fetch.
        super.onViewCreated(view, savedInstanceState);
    }

    private void initView(View view) {
        rvChores = view.findViewById(R.id.rv_chores);
        // The adapter receives the RecyclerView as well as this fragment as its listener.
        choresAdapter = new TrendingChoreAdapter(getContext(), this, rvChores);
        LinearLayoutManager llManager = new LinearLayoutManager(getContext(),
                RecyclerView.VERTICAL,false);
        rvChores.setLayoutManager(llManager);
        rvChores.setAdapter(choresAdapter);
        btnAssignChore = view.findViewById(R.id.btn_assign_chore);
        btnCancel = view.findViewById(R.id.btn_cancel);
        btnConfirm = view.findViewById(R.id.btn_confirm);
        tvNoData = view.findViewById(R.id.tv_no_data);
        contConfirmationButton = view.findViewById(R.id.cont_btn_confirm);
        btnAssignChore.setOnClickListener(this);
        btnConfirm.setOnClickListener(this);
        btnCancel.setOnClickListener(this);
        // Hidden until onCheckChangeListener records a selection.
        btnAssignChore.setVisibility(View.GONE);

        mSwipeRefreshLayout = view.findViewById(R.id.swipe_container);
        mSwipeRefreshLayout.setOnRefreshListener(this);
        mSwipeRefreshLayout.setColorSchemeResources(R.color.colorPrimary,
                android.R.color.holo_green_dark,
                android.R.color.holo_orange_dark,
                android.R.color.holo_blue_dark);
        // Load the chores once the layout is attached
        mSwipeRefreshLayout.post(new Runnable() {
            @Override
            public void run() {
                // Runs from the message queue once the swipe layout has been attached.
                getTrendingChore();
            }
        });
    }

    /**
     * Unlike the current-chores fetch, no progress dialog is opened and the URL carries no query
     * parameters; the same three auth headers are sent.
     */
    public void getTrendingChore() {
        if (NetworkUtil.isNetworkConnectionAvailable(getContext())) {

            Ion.with(this)

                    .load(Constants.URLS.trending_Chores)

                    .setHeader(Constants.TOKEN, MainStorageUtils.getDataFromDefaultSharedPref(getContext(), Constants.TOKEN))
                    .setHeader(Constants.CLIENT, MainStorageUtils.getDataFromDefaultSharedPref(getContext(), Constants.CLIENT))
                    .setHeader(Constants.UID, MainStorageUtils.getDataFromDefaultSharedPref(getContext(), Constants.UID))

                    .asString().withResponse()

                    .setCallback(new FutureCallback<com.koushikdutta.ion.Response<String>>() {

                        @Override
                        public void onCompleted(Exception e, com.koushikdutta.ion.Response<String> response) {

                            AlertUtils.dismissProgress();

                            // A null result falls to the generic error alert below.
                            if (response.getResult() != null) {

                                try {

                                    // Headers are saved before the JSON parse, so they are stored
                                    // even if the body is malformed.
                                    GenaricUtils.saveUpdatedHeaders(getContext(), response.getHeaders());

                                    JSONObject json = new JSONObject(response.getResult());

                                    if (json.optBoolean("success",false)) {

                                        parseResponce(json);

                                    } else if (json.optString("message", Constants.GenericErrorMsg).equalsIgnoreCase("No chores present!")) {

                                        // The "No chores present!" message is compared
                                        // case-insensitively and shows the placeholder text
                                        // instead of an alert.
                                        tvNoData.setVisibility(View.VISIBLE);

                                    } else {
                                        // Any other unsuccessful reply shows the server's message,
                                        // or the generic text if there is none.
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

            // Offline, no request is made.
            AlertUtils.showAlert(getContext(), Constants.noInternetAccess, Constants.verifyYourConnection);

        }

    }

    private void showAlert(String Message) {
        AlertUtils.showAlert(getContext(), Constants.ErrorAlertTitle, Message);
    }

    private void parseResponce(JSONObject responce)  {
        // Gson fills a List<Chore> from the "chores" array; the same list is stored and given to
        // the adapter, keeping selectedIndex valid for both.
        final List<Chore> choreList = new Gson().fromJson(responce.optJSONArray("chores").toString(),new TypeToken<List<Chore>>() {}.getType());
        this.choreList = choreList;
        choresAdapter.setData(choreList);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_assign_chore:
                // Asking for confirmation requires a current selection; otherwise an alert asks
                // for one.
                if (selectedIndex != -1) {
                    showConfirmationBox();
                } else {
                    showAlert("Please select a chore first");
                }
                break;

            case R.id.btn_cancel:
                cancelConfirmation();
                break;

            case R.id.btn_confirm:
                // Confirm opens the selected chore right away; the confirmation row is left as is.
                assignChore();
                break;
        }
    }

    private void cancelConfirmation() {
        // Returns to the state before Assign was pressed, with the selection kept.
        contConfirmationButton.setVisibility(View.GONE);
        btnAssignChore.setVisibility(View.VISIBLE);
    }

    private void showConfirmationBox() {
        contConfirmationButton.setVisibility(View.VISIBLE);
        btnAssignChore.setVisibility(View.GONE);
    }

    private void assignChore() {
        // selectedIndex indexes choreList directly because the adapter was given this same list.
        Chore chore = choreList.get(selectedIndex);
        changeFragment(new AddChoreFragment(), chore);
    }

    /**
     * putSerializable only accepts a Serializable, so Chore must be one; the chore is read back
     * under the "chore" key.
     */
    public void changeFragment(BaseFragment fragment, Chore chore) {
        Bundle args = new Bundle();
        args.putSerializable("chore", chore);
        fragment.setArguments(args);
        FragmentManager fragmentManager =  getChildFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        // Not added to the back stack, so Back does not return to the list through this
        // transaction.
        fragmentTransaction.replace(R.id.new_chores_fragment_container, fragment);
        fragmentTransaction.commit();
    }

    @Override
    public void onRefresh() {
        // Only stops the spinner; no fetch is started from a pull.
        mSwipeRefreshLayout.setRefreshing(false);
    }


}
