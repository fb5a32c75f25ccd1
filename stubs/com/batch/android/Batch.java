/*
 * Stand-in for the Batch push SDK, which registers the install with Batch's servers and shows its
 * pushes. Here every call is written to the log.
 */
package com.batch.android;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

public class Batch {
    private static final String TAG = "Batch";

    /**
     * Here setConfig only logs the API key, while the Batch SDK keeps the config for its start-up.
     */
    public static void setConfig(Config config) {
        Log.i(TAG, "setConfig: " + config.apiKey);
    }

    public static void optIn(Context context) {
        Log.i(TAG, "optIn");
    }

    public static void optOut(Context context) {
        Log.i(TAG, "optOut");
    }

    public static void onStart(Activity activity) {
        Log.i(TAG, "onStart: " + activity.getClass().getSimpleName());
    }

    public static class Push {
        public static final String PAYLOAD_EXTRA = "com.batch.android.push.payload";

        public static void setNotificationsColor(int color) {
            Log.i(TAG, "Push.setNotificationsColor: " + Integer.toHexString(color));
        }

        public static void setSmallIconResourceId(int resourceId) {
            Log.i(TAG, "Push.setSmallIconResourceId: " + resourceId);
        }

        public static void setNotificationInterceptor(BatchNotificationInterceptor interceptor) {
            Log.i(TAG, "Push.setNotificationInterceptor: " + interceptor.getClass().getName());
        }

        public static void appendBatchData(Bundle pushPayload, Intent intent) {
            intent.putExtra(PAYLOAD_EXTRA, pushPayload);
        }
    }

    public static class User {
        public static void trackEvent(String event, String label) {
            Log.i(TAG, "User.trackEvent: " + event + " " + label);
        }

        public static Editor editor() {
            return new Editor();
        }
    }

    /**
     * Here Editor only collects changes as text for save to log; unlike the SDK, nothing reaches
     * Batch's servers.
     */
    public static class Editor {
        private final StringBuilder changes = new StringBuilder();

        public Editor setIdentifier(String identifier) {
            changes.append(" identifier=").append(identifier);
            return this;
        }

        public Editor setAttribute(String key, String value) {
            changes.append(' ').append(key).append('=').append(value);
            return this;
        }

        public void save() {
            Log.i(TAG, "User.save:" + changes);
        }
    }
}
