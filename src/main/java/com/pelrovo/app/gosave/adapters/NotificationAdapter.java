/*
 * Shows notifications as rows of message text and creation time, with the timestamp shown exactly
 * as the model returns it. The static NotificationViewHolder looks up both text views once per
 * holder, so binding only sets text.
 */
package com.pelrovo.app.gosave.adapters;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.pelrovo.app.gosave.R;
import com.pelrovo.app.gosave.models.Notification;

import java.util.List;

public class NotificationAdapter extends RecyclerView.Adapter<NotificationAdapter.NotificationViewHolder> {
    /**
     * Stored by reference; it must not be null, since getItemCount reads its size.
     */
    List<Notification> notifications;
    Context mContext;

    public NotificationAdapter(List<Notification> notifications, Context mContext) {
        this.mContext = mContext;
        this.notifications = notifications;
    }

    @NonNull
    @Override
    public NotificationViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Inflates with the parent's context, so each row takes on the parent's theme.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_notification,parent,false);
        return new NotificationViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull NotificationViewHolder holder, int position) {
            Notification notification = notifications.get(position);
            holder.notificationTitle.setText(notification.getMessage());
            holder.notificationDate.setText(notification.getCreated_at());
    }

    @Override
    public int getItemCount() {
        return notifications.size();
    }

    public static class NotificationViewHolder extends RecyclerView.ViewHolder{
        TextView notificationTitle;
        TextView notificationDate;

        /**
         * Private, yet callable from the enclosing adapter because Java lets an outer class use a
         * nested class's private members.
         */
        private NotificationViewHolder(View itemView) {
            super(itemView);
            notificationTitle = (TextView) itemView.findViewById(R.id.notificationTitle);
            notificationDate = (TextView) itemView.findViewById(R.id.dateTextView);
        }
    }
}
