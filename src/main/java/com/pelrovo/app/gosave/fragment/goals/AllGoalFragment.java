/*
 * Shows the goals of the currently selected kid in a vertical list, loading them once when the
 * view is created. initView builds the RecyclerView with a GoalAdapter, and getGoalsList then
 * sends a GET request through Ion with the stored auth headers and the kid's id appended to the
 * URL. A successful reply is parsed with Gson into Goal objects and handed to the adapter. A
 * failure whose message reads "Chores not found" reveals an empty-state text instead of an alert;
 * other failures show an error alert.
 */
package com.pelrovo.app.gosave.fragment.goals;

import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.Response;
import com.pelrovo.app.gosave.R;
import com.pelrovo.app.gosave.adapters.GoalAdapter;
import com.pelrovo.app.gosave.fragment.BaseFragment;
import com.pelrovo.app.gosave.listeners.OnGoalClickListener;
import com.pelrovo.app.gosave.models.Goal;
import com.pelrovo.app.gosave.utils.AlertUtils;
import com.pelrovo.app.gosave.utils.Constants;
import com.pelrovo.app.gosave.utils.GenaricUtils;
import com.pelrovo.app.gosave.utils.MainStorageUtils;
import com.pelrovo.app.gosave.utils.NetworkUtil;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AllGoalFragment extends BaseFragment implements OnGoalClickListener {
    private RecyclerView rvGoals;
    private GoalAdapter goalsAdapter;
    /**
     * Replaced as a whole on each successful load; the adapter receives this same list object.
     */
    private List<Goal> goalsList;
    /**
     * Hidden by default as far as this code goes; only made visible by the not-found reply and
     * never hidden again here.
     */
    private TextView noGoalFound;

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_all_goal, container, false);
        initView(view);
        // Called on every onCreateView, so returning to this fragment with a rebuilt view loads
        // the list again.
        getGoalsList();

        return view;
    }

    private void getGoalsList() {
        if (NetworkUtil.isNetworkConnectionAvailable(getContext())) {
            AlertUtils.showProgress(getActivity());
            Ion.with(this)
                    .load("GET", Constants.URLS.goalsList + MainStorageUtils.getSelectedKid(getContext()).getId())
                    .setHeader(Constants.TOKEN, MainStorageUtils.getDataFromDefaultSharedPref(getContext(), Constants.TOKEN))
                    .setHeader(Constants.CLIENT, MainStorageUtils.getDataFromDefaultSharedPref(getContext(), Constants.CLIENT))
                    .setHeader(Constants.UID, MainStorageUtils.getDataFromDefaultSharedPref(getContext(), Constants.UID))
                    .asString()
                    .withResponse()
                    .setCallback(new FutureCallback<Response<String>>() {
                        @Override
                        public void onCompleted(Exception e, final Response<String> result) {
                            AlertUtils.dismissProgress();
                            if (result != null && result.getResult() != null) {
                                try {
                                    // Response headers are stored before the body is parsed, even
                                    // when the reply reports failure.
                                    GenaricUtils.saveUpdatedHeaders(getContext(), result.getHeaders());
                                    JSONObject object = new JSONObject(result.getResult());
                                    if (object.optBoolean("success", false)) {
                                        parseResponce(object);
                                    } else {
                                        // This exact server message is treated as an empty list
                                        // rather than an error; any other text, or a missing
                                        // message, gives an alert.
                                        if (object.optString("message", Constants.GenericErrorMsg).equals("Chores not found")) {
                                            noGoalFound.setVisibility(View.VISIBLE);
                                        } else
                                            showAlert(object.optString("message", Constants.GenericErrorMsg));
                                    }
                                } catch (JSONException je) {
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

    @Override
    public String getTitle() {
        return "All Goals";
    }

    private void showAlert(String ErrorMsg) {
        AlertUtils.showAlert(getContext(), Constants.ErrorAlertTitle, ErrorMsg);
    }

    private void parseResponce(JSONObject object) {
        // The array under "goals" is turned back into a string so Gson can map it to a typed
        // List<Goal> using the TypeToken.
        JSONArray goalsJsonArray = object.optJSONArray("goals");
        goalsList = new Gson().fromJson(goalsJsonArray.toString(), new TypeToken<List<Goal>>() {
        }.getType());
        // setData on the adapter is the only path that puts goals on screen.
        goalsAdapter.setData(goalsList);
    }

    /**
     * Called before getGoalsList, so the adapter and noGoalFound exist before the callback uses
     * them.
     */
    private void initView(View view) {
        rvGoals = view.findViewById(R.id.rv_chores);
        goalsAdapter = new GoalAdapter(getContext(), this);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext(), RecyclerView.VERTICAL, false);
        rvGoals.setLayoutManager(layoutManager);
        rvGoals.setAdapter(goalsAdapter);
        noGoalFound = view.findViewById(R.id.tv_no_data);
    }

    @Override
    public void onClickListener(int position) {

    }

    @Override
    public void onLongClickListener(int position) {
    }


    @Override
    public String getFragmentTag() {
        return "allGoals";
    }
}
