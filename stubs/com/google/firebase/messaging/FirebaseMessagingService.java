/*
 * Stand-in for Firebase Cloud Messaging's service base class. On a phone Google Play services
 * delivers tokens and messages to it; here a caller hands them to onNewToken and onMessageReceived.
 */
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

public class FirebaseMessagingService extends Service {
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    public void onNewToken(String token) {
        Log.i("FirebaseMessagingService", "onNewToken: " + token);
    }

    public void onMessageReceived(RemoteMessage remoteMessage) {
        Log.i("FirebaseMessagingService", "onMessageReceived from " + remoteMessage.getFrom());
    }
}
