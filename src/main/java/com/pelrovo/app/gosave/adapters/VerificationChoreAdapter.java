/*
 * Lists completed chores that await verification. Checking a row's radio opens a bottom sheet, and
 * choosing its Verify item posts that chore's id with the id of the kid stored as selected. On
 * success the row is removed, HomeActivity reloads its home data, and when no rows remain the
 * current ChoresMainFragment, if it is one, is told to show its empty view. Every failure shows an
 * error alert. The context is cast to Activity for the progress dialog and to HomeActivity on
 * success.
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
import android.widget.CompoundButton;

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
import com.pelrovo.app.gosave.viewHolders.VerifyChoresViewHolder;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class VerificationChoreAdapter extends RecyclerView.Adapter<VerifyChoresViewHolder> {
    Context context;
    /**
     * Held by reference; a successful verification removes entries from it, so the caller's list
     * shrinks too.
     */
    List<ChoresMainModel.CompletedChores> homeList;

    public VerificationChoreAdapter(Context context, List<ChoresMainModel.CompletedChores> homeList) {
        this.context = context;
        this.homeList = homeList;
    }

    @NonNull
    @Override
    public VerifyChoresViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.chore_veridy_items_child, parent, false);
        return new VerifyChoresViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull final VerifyChoresViewHolder holder, final int position) {
        holder.title.setText(homeList.get(position).getTitle());
        holder.amount.setText(GenaricUtils.getFormatedPrice(Double.valueOf(homeList.get(position).getAmount())));
        // A new listener is set on each bind. It captures the position as it stood at bind time,
        // and that position is later used to pick the chore and to remove it.
        holder.selectionRadio.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                // Only a check opens the sheet. The uncheck done on dismissal fires this listener
                // with false, which does nothing, so the sheet does not reopen in a loop.
                if (b) {
                    new BottomSheet.Builder(context).setSheet(R.menu.bottom_sheet_verify)
                            .setListener(new BottomSheetListener() {
                                @Override
                                public void onSheetShown(@NonNull BottomSheet bottomSheet, @Nullable Object o) {
                                }

                                @Override
                                public void onSheetItemSelected(@NonNull BottomSheet bottomSheet, MenuItem menuItem, @Nullable Object o) {
                                    // Only the Verify item starts a request; any other sheet item
                                    // does nothing here.
                                    if (menuItem.getItemId() == R.id.btnVerify) {
                                            verifyChore(position);
                                    }
                                }

                                @Override
                                public void onSheetDismissed(@NonNull BottomSheet bottomSheet, @Nullable Object o, int i) {
                                    // Unchecking on dismissal returns the radio to its resting
                                    // state, so the same row can open the sheet again.
                                    holder.selectionRadio.setChecked(false);
                                }
                            }).show();
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return homeList.size();
    }


    private void verifyChore(final int position) {
        if (NetworkUtil.isNetworkConnectionAvailable(context)) {
            // The progress dialog is shown before the request, and the callback dismisses it
            // first, whatever the outcome.
            AlertUtils.showProgress((Activity)context);
            Ion.with(context)
                    .load("POST", Constants.URLS.verification_Complete_Chores_goal)
                    .setTimeout(Constants.TIMEOUT)

                                .setHeader(Constants.TOKEN, MainStorageUtils.getDataFromDefaultSharedPref(context, Constants.TOKEN))
                                .setHeader(Constants.CLIENT, MainStorageUtils.getDataFromDefaultSharedPref(context, Constants.CLIENT))
                                .setHeader(Constants.UID, MainStorageUtils.getDataFromDefaultSharedPref(context, Constants.UID))

                    .setBodyParameter("chore_id", Integer.toString(homeList.get(position).getId()))
                    .setBodyParameter("kid_id", Integer.toString(MainStorageUtils.getSelectedKid(context).getId()))
                    .setBodyParameter("added_to_goal", "0")
                    .asString()
                    .withResponse()
                    .setCallback(new FutureCallback<Response<String>>() {
                        @Override
                        public void onCompleted(Exception e, final Response<String> response) {
                            AlertUtils.dismissProgress();
                            if (response != null && !response.equals("")) {
                                if (response.getResult() != null) {
                                    try {
                                        GenaricUtils.saveUpdatedHeaders(context, response.getHeaders());
                                        JSONObject objResponse = new JSONObject(response.getResult());
                                        // optBoolean with a false default treats a missing or
                                        // non-boolean "success" field as a failure.
                                        if (objResponse.optBoolean("success", false)) {
                                            // The row is removed by the captured position, then
                                            // the whole list is rebound so later rows move up to
                                            // their new positions.
                                            homeList.remove(position);
                                            notifyDataSetChanged();
                                            ((HomeActivity) context).setHomeData();
                                            // The empty view is handled only after the last row is
                                            // removed, and only when the current fragment is a
                                            // ChoresMainFragment; otherwise nothing is called.
                                            if(homeList.size()==0)
                                            {
                                                Fragment fragment=((HomeActivity) context).getCurrentFragment();

                                                if(fragment instanceof ChoresMainFragment)
                                                {
                                                    ((ChoresMainFragment)fragment).handleVerificationEmptyView();
                                                }

                                            }
                                        } else {
                                            // The server's "message" is shown when present;
                                            // otherwise the generic error text is used.
                                            showAlert(objResponse.optString("message", Constants.GenericErrorMsg));
                                        }
                                    } catch (JSONException jsonException) {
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
                }
                else

                {
                    // Offline, no progress dialog is shown and no request is sent.
                    AlertUtils.showAlert(context, Constants.noInternetAccess, Constants.verifyYourConnection);
                }

        }

        /**
         * Every error alert in this adapter uses the shared error title with the given message.
         */
        private void showAlert (String message){
            AlertUtils.showAlert(context, Constants.ErrorAlertTitle, message);
        }

    }
