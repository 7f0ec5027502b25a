package com.pelrovo.app.gosave.models;

/**
 * Stands in for the app's own Notification model, missing from the first commit; written from its
 * callers (NotificationAdapter and NotificationItemViewHolder).
 */
public class Notification {

    private String message;
    private String created_at;

    public String getMessage() {
        return message;
    }

    public String getCreated_at() {
        return created_at;
    }
}
