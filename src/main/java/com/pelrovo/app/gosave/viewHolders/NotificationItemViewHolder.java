/*
 * Holds a notification row's title and date text views, found once in the constructor and filled
 * later by setDate.
 */
package com.pelrovo.app.gosave.viewHolders;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.pelrovo.app.gosave.R;
import com.pelrovo.app.gosave.models.Notification;
import com.pelrovo.app.gosave.utils.GenaricUtils;

public class NotificationItemViewHolder extends RecyclerView.ViewHolder {

    TextView tvTitle;
    TextView tvDate;

    public NotificationItemViewHolder(View view) {
        super(view);
        tvTitle = view.findViewById(R.id.tv_title);
        tvDate = view.findViewById(R.id.tv_date);
    }

    /**
     * The date text comes from the notification's creation time passed through
     * GenaricUtils.getDateFromStringForTransaction, and the title from its message.
     */
    public void setDate(Notification notification){
        tvDate.setText(GenaricUtils.getDateFromStringForTransaction(notification.getCreated_at()));
        tvTitle.setText(notification.getMessage());
    }
}
