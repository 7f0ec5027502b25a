package com.pelrovo.app.gosave.models;

/**
 * One notification, as NotificationAdapter and NotificationItemViewHolder show it.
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
