/*
 * Stand-in for Firebase Cloud Messaging's client, which registers the install with Google's servers.
 * Here the registration token is generated once per process and handed back in a completed Task.
 */
package com.google.firebase.messaging;

import android.util.Log;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.UUID;

public class FirebaseMessaging {
    private static FirebaseMessaging instance;
    private final String token = UUID.randomUUID().toString().replace("-", "");

    public static synchronized FirebaseMessaging getInstance() {
        if (instance == null) {
            instance = new FirebaseMessaging();
        }
        return instance;
    }

    public Task<String> getToken() {
        Log.i("FirebaseMessaging", "getToken: " + token);
        return Tasks.forResult(token);
    }
}
