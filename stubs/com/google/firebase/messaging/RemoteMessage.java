/*
 * Stand-in for Firebase Cloud Messaging's message, read from the Bundle in which FCM delivers it:
 * "from", the data keys, and the notification part under the "gcm.notification." keys.
 */
package com.google.firebase.messaging;

import android.net.Uri;
import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

public class RemoteMessage {
    private static final String NOTIFICATION_PREFIX = "gcm.notification.";
    private final Bundle bundle;

    public RemoteMessage(Bundle bundle) {
        this.bundle = bundle;
    }

    public String getFrom() {
        return bundle.getString("from");
    }

    public Map<String, String> getData() {
        Map<String, String> data = new HashMap<>();
        for (String key : bundle.keySet()) {
            // Every other key is kept here, with non-string values as text, while FCM keeps only
            // string values and also drops message_type and collapse_key.
            if (!key.equals("from") && !key.startsWith("gcm.") && !key.startsWith("google.")) {
                data.put(key, String.valueOf(bundle.get(key)));
            }
        }
        return data;
    }

    public Notification getNotification() {
        for (String key : bundle.keySet()) {
            if (key.startsWith(NOTIFICATION_PREFIX)) {
                return new Notification();
            }
        }
        return null;
    }

    public class Notification {
        public String getTitle() {
            return bundle.getString(NOTIFICATION_PREFIX + "title");
        }

        public String getBody() {
            return bundle.getString(NOTIFICATION_PREFIX + "body");
        }

        public String getChannelId() {
            return bundle.getString(NOTIFICATION_PREFIX + "android_channel_id");
        }

        public Uri getImageUrl() {
            String image = bundle.getString(NOTIFICATION_PREFIX + "image");
            return image == null ? null : Uri.parse(image);
        }
    }
}
