/*
 * Turns each incoming Firebase data message into a local notification built from its title and
 * description.
 */
package com.pelrovo.app.gosave.services;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.pelrovo.app.gosave.utils.GenaricUtils;

public class FirebaseMessageReceive extends FirebaseMessagingService {
    
    
    public FirebaseMessageReceive() {
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        super.onMessageReceived(remoteMessage);
        // Absent keys yield null from the data map and are passed on as null.
        GenaricUtils.sendNotification(getApplicationContext(),remoteMessage.getData().get("title"),remoteMessage.getData().get("description"));


    }

}
