package com.pelrovo.app.gosave.models;

import java.util.List;

/**
 * The parent's notifications. Gson fills it from the whole body of the notifications response.
 */
public class NotificationModelMain {

    private List<NotificationsList> notifications;

    public List<NotificationsList> getNotifications() {
        return notifications;
    }

    public static class NotificationsList {

        private String message;
        private String description;
        /**
         * "chore" or "Goal".
         */
        private String type;
        /**
         * "completed" or "verified".
         */
        private String nature;
        private String created_at;
        private int chore_id;
        /**
         * The kid the notification is about.
         */
        private int user_id;

        public String getMessage() {
            return message;
        }

        public String getDescription() {
            return description;
        }

        public String getType() {
            return type;
        }

        public String getNature() {
            return nature;
        }

        public String getCreated_at() {
            return created_at;
        }

        public int getChore_id() {
            return chore_id;
        }

        public int getUser_id() {
            return user_id;
        }
    }
}
