/* Stand-in for the Batch SDK's hook that adjusts a push notification before it shows. */
package com.batch.android;

import android.content.Context;
import android.os.Bundle;

import androidx.core.app.NotificationCompat;

public abstract class BatchNotificationInterceptor {
    public NotificationCompat.Builder getPushNotificationCompatBuilder(Context context, NotificationCompat.Builder builder,
                                                                       Bundle pushPayload, int notificationID) {
        return builder;
    }
}
