package com.bralevo.batch;

import android.app.Activity;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import com.batch.android.Batch;
import com.batch.android.BatchActivityLifecycleHelper;
import com.batch.android.Config;
import com.bralevo.xmlParser.JavaXMLParser;

/**
 * This class takes care of initialization of
 * Batch push notification SDK.
 * It includes setup of the push notifications icon and sets a notification interceptor that is used in push notifications to start the application
 */
public class BatchPushServices {

	private static Activity m_activity;

	public static void setMainActivity(Activity activity) {
		try {
			Log.i("BatchPushServices", "===== BatchPushServices setMainActivity");
			m_activity = activity;
			// Batch is set up only when this key is present and non-empty; otherwise no config,
			// lifecycle callbacks or interceptor are installed.
			String batch_android_api_key = JavaXMLParser.getInstance().GetXMLValueAsString("mobile.batch.push.android.api.key");

			if( batch_android_api_key != null && !batch_android_api_key.isEmpty()) {
				Log.i("BatchPushServices", "===== BatchPushServices batch api key exists");
				//get application notification icon
				int smallIcon = 0;
				try {
					ApplicationInfo ai = m_activity.getPackageManager().getApplicationInfo(m_activity.getPackageName(), PackageManager.GET_META_DATA);
					if (ai!=null) {
						// Reuses the icon declared for Firebase default notifications. If the key
						// is absent, getInt returns 0; if metaData is null, the exception is
						// caught and smallIcon also stays 0.
						smallIcon = ai.metaData.getInt("com.google.firebase.messaging.default_notification_icon");
					}

				} catch (Exception e) {
					e.printStackTrace();
				}

				//set application notification icon
				Batch.Push.setSmallIconResourceId(smallIcon);

				Config config = new Config(batch_android_api_key);
				Batch.setConfig(config);

				//m_activity.getApplication() might be null
				if (m_activity.getApplication() != null) {
					m_activity.getApplication().registerActivityLifecycleCallbacks(new BatchActivityLifecycleHelper());
				}

				if (JavaXMLParser.getInstance().GetXMLValueAsBool("mobile.batch.opt.out")) {
					Batch.optOut(m_activity.getApplicationContext());
				}

				Batch.Push.setNotificationInterceptor(new NotificationInterceptor());
			}

		} catch (Exception e) {
			// Any failure is only logged, and the caller carries on without Batch push.
			e.printStackTrace();
		}
	}
}
