/*
 * Binds one goal card, since getItemCount is fixed at 1, from whichever goal model the constructor
 * was given. Both forms fill the goal amount, the saved amount capped at the goal amount, the
 * title, a progress percentage and an image; only the CurrentGoal form adds a long press that
 * opens a bottom sheet whose delete item calls cancelGoal. cancelGoal sends an authenticated
 * DELETE through Ion and, on success, asks the hosting HomeActivity, and its GoalMainFragment when
 * that is showing, to reload. The context must therefore be a HomeActivity for the delete path.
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
import com.pelrovo.app.gosave.fragment.goals.GoalMainFragment;
import com.pelrovo.app.gosave.models.GoalDataMainModel;
import com.pelrovo.app.gosave.models.KidProfileMain;
import com.pelrovo.app.gosave.utils.AlertUtils;
import com.pelrovo.app.gosave.utils.Constants;
import com.pelrovo.app.gosave.utils.GenaricUtils;
import com.pelrovo.app.gosave.utils.MainStorageUtils;
import com.pelrovo.app.gosave.utils.NetworkUtil;
import com.pelrovo.app.gosave.viewHolders.GoalMainScreenViewHolder;
import com.squareup.picasso.Picasso;

import org.json.JSONException;
import org.json.JSONObject;

public class GoalMainScreenAdapter extends RecyclerView.Adapter<GoalMainScreenViewHolder> {
    Context context;
    /**
     * Each constructor sets only one of goal and currentGoal; onBindViewHolder checks goal first
     * and binds nothing when both are null.
     */
    KidProfileMain.Goal goal;
    GoalDataMainModel.CurrentGoal currentGoal;

    public GoalMainScreenAdapter(Context context, KidProfileMain.Goal goal) {
        this.context=context;
        this.goal=goal;
    }

    public GoalMainScreenAdapter(Context context, GoalDataMainModel.CurrentGoal goal) {
        this.context=context;
        this.currentGoal=goal;
    }

    @NonNull
    @Override
    public GoalMainScreenViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.goal_items_child, parent, false);
        return new GoalMainScreenViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull GoalMainScreenViewHolder holder, int position) {
         if(goal!=null){
             holder.tv_total_amount.setText(GenaricUtils.getFormatedPrice(Double.valueOf(goal.getAmount())));
             // Caps the shown savings: amount 100 with saving 130 shows 100, while saving 40 shows
             // 40.
             if(goal.getSaving()>goal.getAmount()){
                 holder.tv_saving.setText(GenaricUtils.getFormatedPrice(Double.valueOf(goal.getAmount())));
             }else {
                 holder.tv_saving.setText(GenaricUtils.getFormatedPrice(goal.getSaving()));
             }

             holder.tv_goal_title.setText(goal.getTitle());
             // Progress is the saved share of the goal times 100, rounded: saving 45 of amount 120
             // gives 0.375, then 37.5, then 38. The value is not capped here, so savings above the
             // amount pass more than 100.
             holder.progressBar.setProgress(Math.round(((float) (goal.getSaving()/goal.getAmount()))*100));
             // Picasso shows the thmb drawable until the goal image loads.
             Picasso.with(context).load(goal.getImage()).placeholder(R.drawable.thmb).into(holder.goalImage);
         }else if(currentGoal!=null){
             holder.tv_total_amount.setText(GenaricUtils.getFormatedPrice(Double.valueOf(currentGoal.getAmount())));
             if(currentGoal.getSaving()>currentGoal.getAmount()){
                 holder.tv_saving.setText(GenaricUtils.getFormatedPrice(Double.valueOf(currentGoal.getAmount())));
             }else {
                 holder.tv_saving.setText(GenaricUtils.getFormatedPrice(currentGoal.getSaving()));
             }
             holder.tv_goal_title.setText(currentGoal.getTitle());
             holder.progressBar.setProgress(Math.round(((float) (currentGoal.getSaving()/currentGoal.getAmount()))*100));
             Picasso.with(context).load(currentGoal.getImage()).placeholder(R.drawable.thmb).into(holder.goalImage);
             // Only this branch attaches a long-press listener, so cards built from
             // KidProfileMain.Goal offer no delete here.
             holder.goalItemLayout.setOnLongClickListener(new View.OnLongClickListener() {
                 @Override
                 public boolean onLongClick(View view) {
                     new BottomSheet.Builder(context).setSheet(R.menu.bottom_sheet_delete).setListener(new BottomSheetListener() {
                         @Override
                         public void onSheetShown(@NonNull BottomSheet bottomSheet, @Nullable Object o) {

                         }

                         @Override
                         public void onSheetItemSelected(@NonNull BottomSheet bottomSheet, MenuItem menuItem, @Nullable Object o) {
                             // Only btnDelete acts; any other sheet item is ignored.
                             switch (menuItem.getItemId()){
                                 case R.id.btnDelete:
                                     cancelGoal();
                                     break;
                             }
                         }

                         @Override
                         public void onSheetDismissed(@NonNull BottomSheet bottomSheet, @Nullable Object o, int i) {

                         }
                     }).show();


                     // Returning false leaves the long press unconsumed by this listener.
                     return false;
                 }
             });

         }
    }


    /**
     * Returns without a request when no network is available, showing a no-connection alert
     * instead. Otherwise it shows a progress dialog, which needs the context to be an Activity,
     * and sends the stored token, client and uid headers with the goal and kid ids as body
     * parameters.
     */
    private void cancelGoal() {
        if(NetworkUtil.isNetworkConnectionAvailable(context)){
            AlertUtils.showProgress((Activity)context);
            // The goal_id comes from the stored selected kid's goal, not from currentGoal, so the
            // two must refer to the same goal for the shown card to be the one deleted.
            Ion.with(context)
                    .load("DELETE",Constants.URLS.deleteGoal)
                    .setTimeout(Constants.TIMEOUT)
                    .setHeader(Constants.TOKEN, MainStorageUtils.getDataFromDefaultSharedPref(context,Constants.TOKEN))
                    .setHeader(Constants.CLIENT, MainStorageUtils.getDataFromDefaultSharedPref(context,Constants.CLIENT))
                    .setHeader(Constants.UID, MainStorageUtils.getDataFromDefaultSharedPref(context,Constants.UID))
                    .setBodyParameter("goal_id", Integer.toString(MainStorageUtils.getSelectedKid(context).getGoal().getId()))
                    .setBodyParameter("kid_id", Integer.toString(MainStorageUtils.getSelectedKid(context).getId()))
                    .asString().withResponse()
                    .setCallback(new FutureCallback<Response<String>>() {
                        @Override
                        public void onCompleted(Exception e, Response<String> result) {
                            // Dismissed first so that every outcome, errors included, removes the
                            // progress dialog.
                            AlertUtils.dismissProgress();

                            // A null result, for example when e is set, shows the generic alert.
                            if (result != null) {
                                if (!result.equals("")) {
                                    if (result.getResult() != null) {
                                        try {
                                            // Saves the response headers before parsing, so they
                                            // are kept even when the body is not valid JSON.
                                            GenaricUtils.saveUpdatedHeaders(context,result.getHeaders());
                                            JSONObject resObj = new JSONObject(result.getResult());
                                            // A missing or false "success" shows the server's
                                            // message.
                                            boolean success = resObj.optBoolean("success", false);
                                            if (success) {
                                                // The context is cast to HomeActivity; the goal
                                                // screen is refreshed only when its current fragment
                                                // is a GoalMainFragment, while setHomeData runs on
                                                // every success.
                                                Fragment currentFragment=((HomeActivity) context).getCurrentFragment();
                                                if(currentFragment instanceof GoalMainFragment){
                                                    ((GoalMainFragment) currentFragment).handleGoalEmptyView();
                                                    ((GoalMainFragment) currentFragment).getGoalData(MainStorageUtils.getSelectedKid(context).getId());
                                                }

                                               ((HomeActivity) context).setHomeData();
                                            } else {
                                                showAlert(resObj.optString("message", Constants.GenericErrorMsg));
                                            }
                                        } catch (JSONException e1) {
                                            // A body that is not valid JSON shows the generic
                                            // message.
                                            showAlert(Constants.GenericErrorMsg);
                                        }

                                    }else {
                                        // Reached when the response carries no body text.
                                        showAlert(Constants.GenericErrorMsg);
                                    }
                                }
                            } else {
                                showAlert(Constants.GenericErrorMsg);
                            }
                        }
                    });
        }else {
            AlertUtils.showAlert(context, Constants.noInternetAccess, Constants.verifyYourConnection);
        }
    }

    /**
     * Every error alert in the request callback goes through here, so all share the same title.
     */
    private void showAlert(String content) {
        AlertUtils.showAlert(context, Constants.ErrorAlertTitle, content);

    }

    /**
     * Fixed at one, so a single card is laid out even when both goal models are null.
     */
    @Override
    public int getItemCount() {
        return 1;
    }
}
