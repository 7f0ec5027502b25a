/*
 * Lists chores with their title and formatted amount. A long press opens a bottom sheet, and its
 * delete item sends a DELETE request for that chore. On a success flag the row is removed locally,
 * HomeActivity reloads its home data, and when the list becomes empty a visible ChoresMainFragment
 * is told to show its empty view. The context must be a HomeActivity, because the callback casts
 * it to one and deleteChore casts it to Activity.
 */
package com.pelrovo.app.gosave.adapters;

import android.app.Activity;
import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.kennyc.bottomsheet.BottomSheet;
import com.kennyc.bottomsheet.BottomSheetListener;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.Response;
import com.pelrovo.app.gosave.R;
import com.pelrovo.app.gosave.activities.HomeActivity;
import com.pelrovo.app.gosave.fragment.chores.ChoresMainFragment;
import com.pelrovo.app.gosave.models.ChoresMainModel;
import com.pelrovo.app.gosave.utils.AlertUtils;
import com.pelrovo.app.gosave.utils.Constants;
import com.pelrovo.app.gosave.utils.GenaricUtils;
import com.pelrovo.app.gosave.utils.MainStorageUtils;
import com.pelrovo.app.gosave.utils.NetworkUtil;
import com.pelrovo.app.gosave.viewHolders.ChoresViewHolder;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class ChoresAdapter extends RecyclerView.Adapter<ChoresViewHolder> {
    Context context;
    /**
     * This is the caller's own list, so a successful delete also removes the chore from the
     * caller's list.
     */
    List<ChoresMainModel.ChoresList> choresLists;


    public ChoresAdapter(Context context, List<ChoresMainModel.ChoresList> choresLists) {
        this.context = context;
        this.choresLists = choresLists;
    }

    @NonNull
    @Override
    public ChoresViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.chore_items_child, parent, false);
        return new ChoresViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull final ChoresViewHolder holder, final int position) {
        holder.title.setText(choresLists.get(position).getTitle());
        holder.amount.setText(GenaricUtils.getFormatedPrice(Double.valueOf(choresLists.get(position).getAmount())));
        // A new listener is set on every bind, which replaces the one left on a recycled holder.
        // It captures the position this row had when it was bound.
        holder.choreLayout.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                new BottomSheet.Builder(context).setSheet(R.menu.bottom_sheet_delete).setListener(new BottomSheetListener() {
                    @Override
                    public void onSheetShown(@NonNull BottomSheet bottomSheet, @Nullable Object o) {

                    }

                    @Override
                    public void onSheetItemSelected(@NonNull BottomSheet bottomSheet, MenuItem menuItem, @Nullable Object o) {
                        switch (menuItem.getItemId()){
                            case R.id.btnDelete:
                                // Both the chore id and the index to remove come from the position
                                // captured at bind time.
                                deleteChore(choresLists.get(position).getId(), position);
                                break;
                        }
                    }

                    @Override
                    public void onSheetDismissed(@NonNull BottomSheet bottomSheet, @Nullable Object o, int i) {

                    }
                }).show();
                // Returns false, so the long press is reported to the view as not consumed.
                return false;
            }
        });
    }

    @Override
    public int getItemCount() {
        return choresLists.size();
    }


    /**
     * Checks the network first. Without a connection it shows a no-internet alert and sends
     * nothing. With a connection it shows a progress dialog, which the callback closes.
     */
    private void deleteChore(int choreId, final int position) {
        if(NetworkUtil.isNetworkConnectionAvailable(context)) {
            AlertUtils.showProgress((Activity) context);
            // Sends the stored token, client and uid headers. The body carries the chore id, the
            // selected kid's id from storage, and added_to_goal set to "0".
            Ion.with(context)
                    .load("DELETE", Constants.URLS.verification_Complete_Chores_goal)
                    .setTimeout(Constants.TIMEOUT)
                    .setHeader(Constants.TOKEN, MainStorageUtils.getDataFromDefaultSharedPref(context, Constants.TOKEN))
                    .setHeader(Constants.CLIENT, MainStorageUtils.getDataFromDefaultSharedPref(context, Constants.CLIENT))
                    .setHeader(Constants.UID, MainStorageUtils.getDataFromDefaultSharedPref(context, Constants.UID))
                    .setBodyParameter("chore_id",String.valueOf(choreId))
                    .setBodyParameter("kid_id", Integer.toString(MainStorageUtils.getSelectedKid(context).getId()))
                    .setBodyParameter("added_to_goal","0")
                    .asString()
                    .withResponse()
                    .setCallback(new FutureCallback<Response<String>>() {
                        @Override
                        public void onCompleted(Exception e, Response<String> result) {
                            // Closes the dialog before any branch runs, so it also closes on
                            // errors.
                            AlertUtils.dismissProgress();
                            // A null response, as on a failed request, ends in the generic error
                            // alert.
                            if (result!=null && !result.equals("")) {
                                if (result.getResult() != null) {
                                    try {
                                        // Saves the returned headers before parsing the body, so
                                        // they are stored even when the body reports failure or
                                        // fails to parse.
                                        GenaricUtils.saveUpdatedHeaders(context,result.getHeaders());
                                        JSONObject response = new JSONObject(result.getResult());
                                        // A missing or false "success" counts as failure. The
                                        // alert then shows the server's "message", or the generic
                                        // text when there is none.
                                        if (response.optBoolean("success", false)) {
                                            // Removes the item at the captured index, then redraws
                                            // the whole list.
                                            choresLists.remove(position);
                                            ChoresAdapter.this.notifyDataSetChanged();
                                            ((HomeActivity)context).setHomeData();
                                            // This runs only when the last chore has been removed.
                                            // The instanceof check makes sure the cast happens
                                            // only when the current fragment is the chores screen.
                                            if(choresLists.size() == 0){
                                                Fragment currentFragment = ((HomeActivity) context).getCurrentFragment();
                                                if (currentFragment instanceof ChoresMainFragment) {
                                                    ((ChoresMainFragment) currentFragment).handleEmptyView();
                                                }
                                            }

                                        } else {
                                            showAlert(response.optString("message", Constants.GenericErrorMsg));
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
        }else{
            AlertUtils.showAlert(context,Constants.noInternetAccess,Constants.verifyYourConnection);
        }
    }

    /**
     * Shows the message under the shared error title.
     */
    private void showAlert(String msg) {
        AlertUtils.showAlert(context, Constants.ErrorAlertTitle, msg);
    }
}
