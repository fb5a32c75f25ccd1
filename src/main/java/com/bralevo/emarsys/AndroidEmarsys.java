/*
 * Configures the Emarsys SDK from values read through JavaXMLParser, then hands the current
 * Firebase Cloud Messaging token to Emarsys push. setMainActivity stores the activity in a static
 * field and runs init at once, so the activity and its application must already exist when it is
 * called. The contact field id comes from config, from a hash of the device's ANDROID_ID, or from
 * a hash of a random UUID. The token arrives later through an asynchronous task listener. Errors
 * are printed and swallowed, so a failed setup leaves the app running without Emarsys.
 */
package com.bralevo.emarsys;

import android.app.Activity;
import android.provider.Settings;
import android.util.Log;

import com.emarsys.Emarsys;
import com.emarsys.config.EmarsysConfig;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;
import com.bralevo.xmlParser.JavaXMLParser;

import java.util.UUID;

public class AndroidEmarsys {
	private static final String TAG = "AndroidEmarsys";
	private static Activity m_activity;

	public static void setMainActivity(Activity activity) {
		m_activity = activity;
		init();
	}

	private static void init() {
		if (JavaXMLParser.getInstance().GetXMLValueAsBool("emarsys.on")) {
			try {
				String emarsysApplicationCode = JavaXMLParser.getInstance().GetXMLValueAsString("emarsys.android.mobileEngageApplicationCode");
				int contactFieldId;
				// With "emarsys.specifics" true the id is taken as configured; otherwise it is
				// derived from the device.
				if (JavaXMLParser.getInstance().GetXMLValueAsBool("emarsys.specifics")) {
					contactFieldId = JavaXMLParser.getInstance().GetXMLValueAsInt("emarsys.contactFieldId");
				}
				else {
					String deviceId = Settings.Secure.getString(m_activity.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID);
					if (deviceId != null && !deviceId.equals("") && !deviceId.isEmpty()) {
						// String.hashCode is deterministic, so one ANDROID_ID value always yields
						// the same int across launches.
						contactFieldId = deviceId.hashCode();
					}
					else {
						// A new random UUID is drawn on each call, so this fallback id differs
						// every launch.
						contactFieldId = UUID.randomUUID().toString().hashCode();
					}
				}

				Log.i(TAG, "====== AndroidEmarsys setup: " + contactFieldId);
				Emarsys.setup(new EmarsysConfig.Builder()
						.application(m_activity.getApplication())
						.mobileEngageApplicationCode(emarsysApplicationCode)
						.contactFieldId(contactFieldId)
						.build());

				// The token is requested only when setup produced a push API to receive it.
				if (Emarsys.getPush() != null) {
					try {
						// The listener runs later, outside the surrounding try, so it guards
						// setPushToken with its own try.
						FirebaseMessaging.getInstance().getToken().addOnCompleteListener(new OnCompleteListener<String>() {
							@Override
							public void onComplete(Task<String> task) {
								if (!task.isSuccessful()) {
									Log.i("===== AndroidEmarsys FCM", "token failed");
									return;
								}

								// Get new FCM registration token
								String token = task.getResult();
								Log.i("===== AndroidEmarsys FCM registration token is", "received");
								if (token != null && !token.equals("") && !token.isEmpty()) {
									try {
										Emarsys.getPush().setPushToken(token);
									} catch (Exception e) {
										Log.i("===== AndroidEmarsys FCM registration set token", "exception");
										e.printStackTrace();
									}
								}
							}
						});
					} catch (Exception e) {
						e.printStackTrace();
						Log.i("===== AndroidEmarsys FCM registration", "exception");
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
}
