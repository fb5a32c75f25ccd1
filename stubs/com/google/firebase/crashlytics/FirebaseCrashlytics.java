/*
 * Stand-in for Firebase Crashlytics, which sends its log and user id with crash reports to Google's
 * servers. Here both are written to the log.
 */
package com.google.firebase.crashlytics;

import android.util.Log;

public class FirebaseCrashlytics {
    private static final FirebaseCrashlytics instance = new FirebaseCrashlytics();

    public static FirebaseCrashlytics getInstance() {
        return instance;
    }

    public void log(String message) {
        Log.d("FirebaseCrashlytics", "log: " + message);
    }

    public void setUserId(String userId) {
        Log.i("FirebaseCrashlytics", "setUserId: " + userId);
    }
}
