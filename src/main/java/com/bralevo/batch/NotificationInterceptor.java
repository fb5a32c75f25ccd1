package com.bralevo.batch;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.core.app.NotificationCompat;

import com.batch.android.Batch;
import com.batch.android.BatchNotificationInterceptor;
import com.bralevo.PokerActivity;

/**
 * Gives every Batch notification a tap action that opens PokerActivity with the Batch payload
 * attached.
 */
public class NotificationInterceptor extends BatchNotificationInterceptor {

	/**
	 * FLAG_IMMUTABLE is required for PendingIntents on Android 12 and later.
	 */
	@Override
	public NotificationCompat.Builder getPushNotificationCompatBuilder(Context context, NotificationCompat.Builder builder, Bundle pushPayload, int notificationID) {
		// Create an intent that opens the main activity
		Intent clickIntent = new Intent(context, PokerActivity.class);
		// If PokerActivity is already running in the task, the activities above it are closed
		// instead of another copy being stacked on top.
		clickIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

		// Append the pushPayload to the intent that would deliver the notification
		Batch.Push.appendBatchData(pushPayload, clickIntent);

		// Setup the click Intent into the Builder
		builder.setContentIntent(PendingIntent.getActivity(context, notificationID, clickIntent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE));

		// Return the builder
		return builder;
	}
}
