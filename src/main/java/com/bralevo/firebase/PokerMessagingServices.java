/*
 * Receives Firebase Cloud Messaging tokens and messages and shows notifications for them.
 * onNewToken forwards a new token to each provider whose XML flag is on: Emarsys, Salesforce
 * Marketing Cloud and Adjust. onMessageReceived makes sure the XML parser is initialised, ignores
 * Adjust uninstall-detection pushes, and otherwise decides from the Batch and Salesforce flags
 * whether to call sendNotification. sendNotification reads title, body, image, channel and deep
 * link from the data payload according to which source sent it. It then lets the notification
 * block override those values, picks a channel, downloads any image, registers the channel and
 * posts the notification under a random id.
 */
package com.bralevo.firebase;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.net.Uri;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.Util;
import com.emarsys.Emarsys;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.bralevo.PokerActivity;
import com.bralevo.xmlParser.JavaXMLParser;
import com.salesforce.marketingcloud.sfmcsdk.SFMCSdk;

import java.io.InputStream;
import java.net.URL;
import java.util.Map;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class PokerMessagingServices extends FirebaseMessagingService {
	private static final String TAG = "PokerMessagingServices";


	@Override
	public void onNewToken(String token) {
		Log.i(TAG, "====== PokerMessagingServices new token received");
		try {
			// Each flag is checked on its own, so one token can be forwarded to several providers.
			if (JavaXMLParser.getInstance().GetXMLValueAsBool("emarsys.on")) {
				if (Emarsys.getPush() != null) {
					Log.i(TAG, "====== PokerMessagingServices new token received emarsys set");
					Emarsys.getPush().setPushToken(token);
				}
			}
			if (JavaXMLParser.getInstance().GetXMLValueAsBool("mobile.salesforce.push.on")) {
				// requestSdk delivers the SDK instance through a callback, so the Salesforce token
				// is set asynchronously.
				SFMCSdk.requestSdk(sdk -> {
					Log.i(TAG, "====== PokerMessagingServices new token received salesforce set");
					sdk.mp(pushMessageManagerInterface -> pushMessageManagerInterface.getPushMessageManager().setPushToken(token));
				});
			}
			if (JavaXMLParser.getInstance().GetXMLValueAsBool("mobile.adjust.on")) {
				Adjust.setPushToken(token, getApplicationContext());
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onMessageReceived(RemoteMessage remoteMessage) {
		Log.i(TAG, "message received");
		boolean notificationSent = false;

		//init xml
		try {
			// The flags read below need a loaded parser, so it is initialised here whenever this
			// service runs before anything else has done it.
			boolean bXMLInitialized = JavaXMLParser.getInstance().GetXMLInitialized();
			if (!bXMLInitialized) {
				JavaXMLParser.getInstance().init(getApplicationContext());
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		// First case when notifications are received via
		// data event
		// Here, 'title' and 'message' are included in the data
		if (remoteMessage.getData().size() > 0) {
			Log.d(TAG, "====== PokerMessagingServices data payload: " + remoteMessage.getData());
		}
		// Adjust uninstall-detection payloads are only logged and never shown to the user.
		if (JavaXMLParser.getInstance().GetXMLValueAsBool("mobile.adjust.on") && Util.isAdjustUninstallDetectionPayload(remoteMessage.getData())) {
			Log.d(TAG, "====== PokerMessagingServices adjust push notification is received");
		}
		else {
			boolean bSFMCEnabled = JavaXMLParser.getInstance().GetXMLValueAsBool("mobile.salesforce.push.on");
			boolean bBatchEnabled = JavaXMLParser.getInstance().GetXMLValueAsBool("mobile.batch.push.on");

			Log.d(TAG, "====== PokerMessagingServices from: " + remoteMessage.getFrom());

			if (remoteMessage.getData().size() > 0) {
				// A notification is built here unless Batch is on and Salesforce is off. For
				// example, with Batch on and Salesforce on it is still shown.
				if (!bBatchEnabled || bSFMCEnabled) {
					sendNotification(remoteMessage);
					notificationSent = true;
				}
			}
			Log.d(TAG, "====== PokerMessagingServices notification send: " + notificationSent);

			// Second case when notifications are received via
			// a notification event.
			// Here, 'title' and 'message' are included in the
			// notification object.
			if (remoteMessage.getNotification() != null && !notificationSent) {
				Log.d(TAG, "====== PokerMessagingServices notification body: " + remoteMessage.getNotification().getBody());
				if (!bBatchEnabled || bSFMCEnabled) {
					sendNotification(remoteMessage);
				}
			}
		}
	}

	/**
	 * Create and show a simple notification containing the received FCM message.
	 * @param remoteMessage FCM message received.
	 */
	private void sendNotification(RemoteMessage remoteMessage) {
		Intent intent = new Intent(this, PokerActivity.class);
		int smallIcon = 0;
		ApplicationInfo ai = null;
		try {
			// The small icon comes from the manifest meta-data and stays 0 if the lookup throws.
			ai = getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA);
			if (ai!=null) {
				smallIcon = ai.metaData.getInt("com.google.firebase.messaging.default_notification_icon");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		boolean eventPushMsgEmarsys = false;
		boolean ezPush_message = false;
		boolean salesForcePush_message = false;
		String body = null;
		String title = null;
		String deeplink = null;
		String imageUrl = null;
		String channelId = null;
		Bitmap icon = null;
		// Read the notification content from the data payload
		if (remoteMessage.getData().size() > 0) {
			Map<String, String> data = remoteMessage.getData();
			// getMessageDataByKey returns "" for missing keys, so these equals calls never see
			// null.
			eventPushMsgEmarsys = getMessageDataByKey(data, "ems_msg").equals("true");
			ezPush_message = !getMessageDataByKey(data, "applicationId").equals("");
			salesForcePush_message = getMessageDataByKey(data, "_sid").equals("SFMC");

			// The sources are tested in order Emarsys, EzPush, Salesforce, so a payload matching
			// several is handled by the first match.
			if (eventPushMsgEmarsys) { // Emarsys Push SDK integration
				Log.i(TAG, "====== PokerMessagingServices Emarsys message");
				imageUrl = getMessageDataByKey(data, "image_url");
				body = getMessageDataByKey(data, "body");
				title = getMessageDataByKey(data, "title");
				channelId = getMessageDataByKey(data, "channel_id");
				try {
					String jsonString = data.get("ems");
					if (jsonString != null && !jsonString.equals("") && !jsonString.isEmpty()) {
						Log.e("====== PokerMessagingServices Emarsys " + "JSON string ", jsonString);
						JSONObject json = new JSONObject(jsonString);
						Log.e("====== PokerMessagingServices Emarsys " + "JSON: ", json.toString());
						// The deep link sits at ems → default_action → payload → url. A missing
						// level is skipped without error and only leaves the intent without
						// extras.
						if (json.has("default_action")) {
							JSONObject jsonFirst = json.getJSONObject("default_action");
							Log.e("====== PokerMessagingServices Emarsys " + "JSON default_action ", jsonFirst.toString());
							if (jsonFirst.has("payload")) {
								JSONObject jsonSecond = jsonFirst.getJSONObject("payload");
								Log.e("====== PokerMessagingServices Emarsys " + "JSON payload ", jsonSecond.toString());
								if (jsonSecond.has("url")) {
									String sDeepLink = jsonSecond.getString("url");
									Log.e("====== PokerMessagingServices Emarsys " + "JSON deeplink url ", sDeepLink);
									if (sDeepLink != null && !sDeepLink.isEmpty()){
										intent.putExtra("sNotificationID", "emarsysNotificationID");
										intent.putExtra("sDeepLink", sDeepLink);
									}
								}
							}
						}
					}
				} catch (JSONException e) {
					Log.e("====== PokerMessagingServices Emarsys " + "JSON Exception", "JSON parsing error: " + e.getMessage());
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			else if (ezPush_message) { // EzePush integration
				Log.i(TAG, "====== PokerMessagingServices EzPush message");
				imageUrl = getMessageDataByKey(data, "android_custom_icon");
				body = getMessageDataByKey(data, "message");
				title = getMessageDataByKey(data, "android_header");
				getMessageDataByKey(data, "android_sound");
				intent.putExtra("sNotificationID", getMessageDataByKey(data, "nid"));
				deeplink = getMessageDataByKey(data, "deeplink");
				if (deeplink != null && !deeplink.isEmpty()){
					intent.putExtra("sDeepLink", deeplink);
				}
			}
			else if (salesForcePush_message) { // Salesforce integration
				body = getMessageDataByKey(data, "alert");
				title = getMessageDataByKey(data, "title");
				imageUrl = getMessageDataByKey(data, "_mediaUrl");
			}
		}
		// A random id gives each notification its own slot and its own tap intent, so earlier ones are
		// not replaced; hash collisions are possible but rare.
		int requestCode = getRequestCode();
		PendingIntent pendingIntent = PendingIntent.getActivity(this, requestCode, intent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE);

		// A notification block replaces body, title and channelId even when its values are null,
		// but it replaces the image only when it has one.
		if (remoteMessage.getNotification() != null) {
			Uri uri = remoteMessage.getNotification().getImageUrl();
			if (uri != null) {
				imageUrl = uri.toString();
			}
			body = remoteMessage.getNotification().getBody();
			title = remoteMessage.getNotification().getTitle();
			channelId = remoteMessage.getNotification().getChannelId();
		}
		//if no channel id set, channel id should exist in the push notification manifest
		try {
			if (ai != null) {
				// An empty or missing channel id falls back to the manifest's default channel
				// meta-data.
				if (channelId == null || (channelId != null && channelId.isEmpty())) {
					channelId = ai.metaData.getString("com.google.firebase.messaging.default_notification_channel_id");
				}
			}

		} catch (Exception e) {
			e.printStackTrace();
		}

		// The image is downloaded on the calling thread. Any failure leaves icon null and the
		// notification has no large icon.
		if (imageUrl != null && !imageUrl.isEmpty()) {
			// Load picture from URL
			try (InputStream inputStream = new URL(imageUrl).openConnection().getInputStream()) {
				icon = BitmapFactory.decodeStream(inputStream);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

		NotificationCompat.Builder notificationBuilder =
				new NotificationCompat.Builder(this, channelId)
						.setSmallIcon(smallIcon)
						.setLargeIcon(icon)
						.setContentTitle(title)
						.setContentText(body)
						.setAutoCancel(true)
						.setSound(defaultSoundUri)
						.setContentIntent(pendingIntent);
		try {
			boolean bXMLInitialized = JavaXMLParser.getInstance().GetXMLInitialized();
			if (!bXMLInitialized) {
				JavaXMLParser.getInstance().init(getApplicationContext());
			}
			// The accent colour comes from config. An unparsable value throws inside this try and
			// the default colour is kept.
			String colorNotification = JavaXMLParser.getInstance().GetXMLValueAsString("mobile.ui.color.notification.icon");
			if (colorNotification != null && !colorNotification.isEmpty()) {
				notificationBuilder.setColor(Color.parseColor(colorNotification));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		// Only Emarsys messages whose image loaded get BigPictureStyle; every other message
		// expands its body text.
		if (eventPushMsgEmarsys && icon != null) {
			notificationBuilder.setStyle(new NotificationCompat.BigPictureStyle().bigPicture(icon));
		}
		else {
			notificationBuilder.setStyle(new NotificationCompat.BigTextStyle().bigText(body));
		}

		NotificationManager notificationManager =
				(NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

		String pokerChannelName = null;
		int notificationLevel = NotificationManager.IMPORTANCE_HIGH;
		// Channels "100", "99", "98" and "97" map to importance HIGH, DEFAULT, LOW and MIN, e.g.
		// "99" becomes "high" with DEFAULT. Any other id gets "pokerChannelDefault" with HIGH.
		if ("100".equals(channelId)) {
			pokerChannelName = "urgent";
			notificationLevel = NotificationManager.IMPORTANCE_HIGH;
		}
		else if ("99".equals(channelId)) {
			pokerChannelName = "high";
			notificationLevel = NotificationManager.IMPORTANCE_DEFAULT;
		}
		else if ("98".equals(channelId)) {
			pokerChannelName = "medium";
			notificationLevel = NotificationManager.IMPORTANCE_LOW;
		}
		else if ("97".equals(channelId)) {
			pokerChannelName = "low";
			notificationLevel = NotificationManager.IMPORTANCE_MIN;
		}
		else {
			pokerChannelName = "pokerChannelDefault";
			notificationLevel = NotificationManager.IMPORTANCE_HIGH;
		}

		// Since android Oreo notification channel is needed.
		NotificationChannel channelNew = new NotificationChannel(channelId,
				pokerChannelName,
				notificationLevel);
		// Registering the channel before notify makes sure the channel id used by the builder
		// exists on the device.
		notificationManager.createNotificationChannel(channelNew);

		// The same random requestCode serves as the notification id, so each message gets its own
		// notification entry.
		notificationManager.notify(requestCode /* ID of notification */, notificationBuilder.build());
	}

	/**
	 * Normalises a missing or empty value to "", so callers can compare and test without null
	 * checks.
	 */
	private String getMessageDataByKey(Map<String, String> data, String sKey) {
		String sTemp = data.get(sKey);
		if (sTemp == null || sTemp.equals("") || sTemp.isEmpty()) sTemp = "";
		return sTemp;
	}

	/**
	 * Returns the hash of a fresh random UUID. It can be any int, including negative values.
	 */
	private int getRequestCode() {
		String uuid = UUID.randomUUID().toString();
		return uuid.hashCode();
	}
}
