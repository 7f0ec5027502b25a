/*
 * Binds a list of notifications to rows that show the title, the description, an action area
 * chosen by the notification's type and nature, and a date header. The list comes from the
 * constructor and is read directly on every bind. Tapping Verify disables the button, then posts a
 * verification request through Ion with three stored auth headers. On success the hosting
 * HomeActivity reloads its home data. Every other outcome sets the button back to an enabled
 * "Verify". The success path casts the context to HomeActivity, so it must be one.
 */
package com.pelrovo.app.gosave.adapters;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.Response;
import com.pelrovo.app.gosave.R;
import com.pelrovo.app.gosave.activities.HomeActivity;
import com.pelrovo.app.gosave.models.NotificationModelMain;
import com.pelrovo.app.gosave.utils.AlertUtils;
import com.pelrovo.app.gosave.utils.Constants;
import com.pelrovo.app.gosave.utils.GenaricUtils;
import com.pelrovo.app.gosave.utils.MainStorageUtils;
import com.pelrovo.app.gosave.utils.NetworkUtil;

import java.util.List;

import org.joda.time.LocalDate;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Lists notifications, showing a date header only when a row's date differs from the row before
 * it in the list.
 */
public class NotificationAdapterChild extends RecyclerView.Adapter<NotificationAdapterChild.MyViewHolder> {
    /**
     * Used for the network check, reading the stored headers, showing alerts, and the cast to
     * HomeActivity after a successful verification.
     */
    Context context;

    /**
     * Held by reference from the constructor; getItemCount and onBindViewHolder read it directly,
     * so any change to it needs a notify call before the list reflects it.
     */
    List<NotificationModelMain.NotificationsList> notificationList;
    private String setTime;
    private String formatedDate;

    public NotificationAdapterChild(List<NotificationModelMain.NotificationsList> notificationList, Context context) {
        this.notificationList = notificationList;
        this.context = context;
    }

    @Override
    @NonNull
    public MyViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView attaches the row view itself; the parent is
        // passed only so the layout params resolve.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_notification, parent, false);
        return new MyViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull final MyViewHolder holder, int position) {
        // Declared final so the click listener below reads this row's chore id and user id, not
        // those of whatever row the holder shows later.
        final NotificationModelMain.NotificationsList notification = notificationList.get(position);
        holder.notificationTitle.setText(notification.getMessage());
        holder.notificationMessage.setText(notification.getDescription());

        // Button area by type and nature, compared case-sensitively: "chore" with "completed"
        // shows Verify, "Goal" with "completed" shows the achieved image, and "chore" with
        // "verified" shows a disabled "Verified". Any other pair, or a null field, hides
        // btnLayout. A recycled holder starts from the layout's state.
        holder.btnLayout.setVisibility(View.VISIBLE);
        // These four resets run before the branch so that a holder reused from a "Verified" or
        // achieved row does not keep that state when bound to a different notification.
        holder.verifyBtn.setVisibility(View.GONE);
        holder.achievedLayout.setVisibility(View.GONE);
        holder.verifyBtn.setText("Verify");
        holder.verifyBtn.setEnabled(true);
        if (notification.getType() != null && notification.getNature() != null) {
            if (notification.getType().equals("chore") && notification.getNature().equals("completed")) {
                holder.verifyBtn.setVisibility(View.VISIBLE);
            } else if (notification.getType().equals("Goal") && notification.getNature().equals("completed")) {
                holder.achievedLayout.setVisibility(View.VISIBLE);
            } else if (notification.getType().equals("chore") && notification.getNature().equals("verified")) {
                holder.verifyBtn.setVisibility(View.VISIBLE);
                holder.verifyBtn.setText("Verified");
                holder.verifyBtn.setEnabled(false);
            } else {
                holder.btnLayout.setVisibility(View.GONE);
            }
        } else {
            holder.btnLayout.setVisibility(View.GONE);
        }

        // The first row always gets a header. After that, a header appears only when the date
        // changes, whatever order the rows are bound in.
        LocalDate previousDate = position == 0 ? null : GenaricUtils.parseDate(notificationList.get(position - 1).getCreated_at());
        // previousDate is null at position 0, and also if parseDate returned null for the previous
        // row's timestamp; either way the header is shown.
        if (previousDate == null) {
            LocalDate currentDate = GenaricUtils.parseDate(notification.getCreated_at());
            holder.dateTextView.setVisibility(View.VISIBLE);
            // LocalDate.toDate gives midnight of that day in the default time zone, and
            // DateUtils.isToday tests those millis. A row from today reads "Today", one from the
            // day before reads "Yesterday", and anything older shows LocalDate's yyyy-MM-dd text.
            if (DateUtils.isToday(currentDate.toDate().getTime()))
                holder.dateTextView.setText("Today");
            else if (GenaricUtils.isYesterday(currentDate.toDate()))
                holder.dateTextView.setText("Yesterday");
            else {
                holder.dateTextView.setText(currentDate.toString());
            }
        } else {
            // Both rows are reduced to LocalDate, so the time of day is ignored; only the calendar
            // day decides whether a header is drawn.
            LocalDate currentDate = GenaricUtils.parseDate(notification.getCreated_at());
            // Example: if rows 3 and 4 were created on the same day, row 4 hides its header and
            // row 3's header covers both; if row 4 falls on an earlier day, it gets its own
            // header.
            if (currentDate.equals(previousDate)) {
                // GONE, not INVISIBLE, so rows without a header take no space for one.
                holder.dateTextView.setVisibility(View.GONE);
            } else {
                holder.dateTextView.setVisibility(View.VISIBLE);
                if (DateUtils.isToday(currentDate.toDate().getTime()))
                    holder.dateTextView.setText("Today");
                else if (GenaricUtils.isYesterday(currentDate.toDate()))
                    holder.dateTextView.setText("Yesterday");
                else {
                    holder.dateTextView.setText(currentDate.toString());
                }
            }
        }

        // A new listener is set on every bind, replacing the old one, so a recycled button always
        // acts on the notification currently bound to it.
        holder.verifyBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The button is disabled before the request goes out, so more taps cannot send a
                // second request while the first is pending; each failure path in verifyChore
                // enables it again.
                holder.verifyBtn.setText("Verified");
                holder.verifyBtn.setEnabled(false);
                // The notification's user id is sent as the kid id.
                verifyChore(holder.verifyBtn, notification.getChore_id(), notification.getUser_id());
            }
        });
    }

    @Override
    public int getItemCount() {
        // Counts the shared list, so it matches whatever the constructor's list holds at the time
        // of the call.
        return notificationList.size();
    }

    /**
     * verifyBtn is the holder's button, passed in so each outcome can restore it; chore_id and
     * kid_id are sent as decimal strings, with added_to_goal fixed at "0".
     */
    private void verifyChore(final TextView verifyBtn, int chore_id, int kid_id) {
        // Checked before any request; the offline branch sends nothing and only restores the
        // button and shows an alert.
        if (NetworkUtil.isNetworkConnectionAvailable(context)) {
            // POST with the shared timeout. The token, client and uid headers are read from
            // default shared preferences on each call. The body is asked for as a String wrapped
            // in a Response, so the callback can read the headers as well as the body.
            Ion.with(context)
                    .load("POST", Constants.URLS.verification_Complete_Chores_goal)
                    .setTimeout(Constants.TIMEOUT)
                    .setHeader(Constants.TOKEN, MainStorageUtils.getDataFromDefaultSharedPref(context, Constants.TOKEN))
                    .setHeader(Constants.CLIENT, MainStorageUtils.getDataFromDefaultSharedPref(context, Constants.CLIENT))
                    .setHeader(Constants.UID, MainStorageUtils.getDataFromDefaultSharedPref(context, Constants.UID))
                    .setBodyParameter("chore_id", Integer.toString(chore_id))
                    .setBodyParameter("kid_id", Integer.toString(kid_id))
                    .setBodyParameter("added_to_goal", "0")
                    .asString()
                    .withResponse()
                    .setCallback(new FutureCallback<Response<String>>() {
                        @Override
                        public void onCompleted(Exception e, Response<String> response) {
                            // With a null response the button is restored to "Verify" as on
                            // any other failure.
                            if (response != null && !response.equals("")) {
                                // A missing result body is handled the same way as a failed
                                // verification.
                                if (response.getResult() != null) {
                                    try {
                                        // The headers are handed to saveUpdatedHeaders before the
                                        // body is parsed, so this runs even when success turns out
                                        // false or the JSON cannot be parsed.
                                        GenaricUtils.saveUpdatedHeaders(context, response.getHeaders());
                                        JSONObject objResponse = new JSONObject(response.getResult());
                                        // optBoolean with a false default treats a missing or
                                        // non-boolean "success" field as a failure.
                                        if (objResponse.optBoolean("success", false)) {
                                            ((HomeActivity) context).setHomeData();
                                        } else {
                                            // Restores the button. notifyDataSetChanged then
                                            // rebinds every row, which reapplies the type and
                                            // nature logic to each one.
                                            verifyBtn.setText("Verify");
                                            verifyBtn.setEnabled(true);
                                            notifyDataSetChanged();
                                        }
                                    } catch (JSONException jsonException) {
                                        verifyBtn.setText("Verify");
                                        verifyBtn.setEnabled(true);
                                        notifyDataSetChanged();
                                    }
                                } else {
                                    verifyBtn.setText("Verify");
                                    verifyBtn.setEnabled(true);
                                    notifyDataSetChanged();
                                }
                            } else {
                                // Unlike the other failure paths, this one restores the button
                                // without rebinding the list.
                                verifyBtn.setText("Verify");
                                verifyBtn.setEnabled(true);
                            }
                        }
                    });
        } else {
            // Offline: no request is sent, so the button the click handler disabled is restored.
            verifyBtn.setText("Verify");
            verifyBtn.setEnabled(true);
            // The alert text comes from the shared constants used for offline cases.
            AlertUtils.showAlert(context, Constants.noInternetAccess, Constants.verifyYourConnection);
        }
    }

    // view holder to store reference for child item views
    public class MyViewHolder extends RecyclerView.ViewHolder {

        /**
         * Only the fields looked up in the constructor are set; the binding above uses those.
         */
        TextView notificationTitle, notificationMessage,dateTextView;
        TextView notificationDate, notificationTime, verifyBtn;
        RelativeLayout btnLayout;
        ImageView  achievedLayout;

        /**
         * Each view is found once per holder, so binding only sets values and does no lookups.
         */
        public MyViewHolder(View itemView) {
            super(itemView);

            notificationTitle = itemView.findViewById(R.id.notificationTitle);
            dateTextView = itemView.findViewById(R.id.dateTextView);
            btnLayout = itemView.findViewById(R.id.btnLayout);
            achievedLayout = itemView.findViewById(R.id.achievedLayout);
            notificationMessage = itemView.findViewById(R.id.notificationMessage);
            verifyBtn = itemView.findViewById(R.id.verifyBtn);
        }
    }
}
