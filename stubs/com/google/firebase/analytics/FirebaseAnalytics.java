/*
 * Stand-in for Firebase Analytics, which uploads events to Google's servers. Here each event is
 * written to the log with its parameters and their types.
 */
package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

public class FirebaseAnalytics {
    private static FirebaseAnalytics instance;

    public static synchronized FirebaseAnalytics getInstance(Context context) {
        if (instance == null) {
            instance = new FirebaseAnalytics();
        }
        return instance;
    }

    public void logEvent(String name, Bundle params) {
        StringBuilder text = new StringBuilder("logEvent " + name + " {");
        // A null params Bundle throws here, unlike Firebase Analytics, where null logs the event
        // without parameters.
        for (String key : params.keySet()) {
            Object value = params.get(key);
            text.append(' ').append(key).append('=').append(value)
                    .append(value == null ? "" : ":" + value.getClass().getSimpleName());
        }
        Log.i("FirebaseAnalytics", text.append(" }").toString());
    }

    public static class Param {
        public static final String ITEM_ID = "item_id";
        public static final String ITEM_NAME = "item_name";
        public static final String CONTENT_TYPE = "content_type";
        public static final String SCREEN_NAME = "screen_name";
    }

    public static class Event {
        public static final String SELECT_CONTENT = "select_content";
        public static final String SCREEN_VIEW = "screen_view";
    }
}
