/*
 * Sets up Salesforce Marketing Cloud push from four values in the XML configuration, then connects
 * the Firebase messaging token to it. setMainActivity stores the activity and reads the app id,
 * access token, server URL and MID. Only when all four are non-empty does it enable SDK logging,
 * read the notification icon from manifest metadata, and call SFMCSdk.configure. When
 * initialization succeeds, the status callback fetches the FCM token asynchronously and stores it
 * in the push module. Every exception is caught and printed, so the method never throws to its
 * caller.
 */
package com.bralevo.salesforce;

import android.app.Activity;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;
import com.bralevo.xmlParser.JavaXMLParser;
import com.salesforce.marketingcloud.MCLogListener;
import com.salesforce.marketingcloud.MarketingCloudConfig;
import com.salesforce.marketingcloud.MarketingCloudSdk;
import com.salesforce.marketingcloud.notifications.NotificationCustomizationOptions;
import com.salesforce.marketingcloud.sfmcsdk.InitializationStatus;
import com.salesforce.marketingcloud.sfmcsdk.SFMCSdk;
import com.salesforce.marketingcloud.sfmcsdk.SFMCSdkModuleConfig;
import com.salesforce.marketingcloud.sfmcsdk.components.logging.LogLevel;
import com.salesforce.marketingcloud.sfmcsdk.components.logging.LogListener;

public class SalesforceServices {
    /**
     * Static, so one activity is shared by the whole class. It is overwritten on every call.
     */
    private static Activity m_activity;
    /**
     * Resource id of the notification small icon. It stays 0 until the manifest lookup succeeds,
     * and it keeps its value across calls.
     */
    private static int m_smallIcon = 0;

    public static void setMainActivity(Activity activity) {
        try {
            Log.i("SalesforceServices", "===== Salesforce setMainActivity");

            m_activity = activity;

            // If any of the four values is null or empty, setup is skipped, and only the earlier
            // log line shows the call happened.
            String sSalesforceAppID = JavaXMLParser.getInstance().GetXMLValueAsString("mobile.salesforce.appid");
            String sSalesforceAccessToken = JavaXMLParser.getInstance().GetXMLValueAsString("mobile.salesforce.access.token");
            String sSalesforceMarketingCloud = JavaXMLParser.getInstance().GetXMLValueAsString("mobile.salesforce.marketing.cloud");
            String sSalesforceMID = JavaXMLParser.getInstance().GetXMLValueAsString("mobile.salesforce.mid");

            if (sSalesforceAppID != null && !sSalesforceAppID.isEmpty() &&
                    sSalesforceAccessToken != null && !sSalesforceAccessToken.isEmpty() &&
                    sSalesforceMarketingCloud != null && !sSalesforceMarketingCloud.isEmpty() &&
                    sSalesforceMID != null && !sSalesforceMID.isEmpty()) {
                Log.i("SalesforceServices", "===== Salesforce all data exists");

                // Enable debug logging using the SDK's built-in android logger.
                SFMCSdk.setLogging(LogLevel.DEBUG, new LogListener.AndroidLogger());

                // The push module has its own log level and listener, separate from the SFMCSdk
                // logging set just above.
                MarketingCloudSdk.setLogLevel(Log.VERBOSE);
                MarketingCloudSdk.setLogListener(new MCLogListener.AndroidLogListener());

                try {
                    // GET_META_DATA is needed for metaData to be filled in; without it the bundle
                    // is null.
                    ApplicationInfo applicationInfo = m_activity.getPackageManager().getApplicationInfo(m_activity.getPackageName(), PackageManager.GET_META_DATA);

                    if (applicationInfo != null) {
                        Bundle aBundle = applicationInfo.metaData;
                        // Bundle.getInt returns 0 when the key is absent. If the manifest has no
                        // meta-data at all, metaData is null, the resulting exception is caught
                        // below, and the icon keeps its previous value.
                        m_smallIcon = aBundle.getInt("com.google.firebase.messaging.default_notification_icon");
                    }
                } catch (Exception aEx) {
                    aEx.printStackTrace();
                }

                // Initialize the SDK
                SFMCSdk.configure(
                        m_activity,
                        SFMCSdkModuleConfig.build(
                                builder -> {
                                    // The push config takes the four XML values and the icon read
                                    // above. Registration is delayed until a contact key is set,
                                    // and this method sets no contact key.
                                    builder.setPushModuleConfig(
                                            MarketingCloudConfig.builder()
                                                    .setApplicationId(sSalesforceAppID)
                                                    .setAccessToken(sSalesforceAccessToken)
                                                    .setMid(sSalesforceMID)
                                                    .setMarketingCloudServerUrl(sSalesforceMarketingCloud)
                                                    .setNotificationCustomizationOptions(NotificationCustomizationOptions.create(m_smallIcon))
                                                    .setAnalyticsEnabled(true)
                                                    .setDelayRegistrationUntilContactKeyIsSet(true)
                                                    .build(m_activity)
                                    );
                                    // Null satisfies the builder lambda's declared return type;
                                    // the code uses no result from it.
                                    return null;
                                }
                        ),
                        status -> {
                            // Runs once initialization completes. Only SUCCESS and FAILURE are
                            // handled; any other status does nothing.
                            Log.i("SalesforceServices", "===== Salesforce init status");

                            switch (status.getStatus()) {
                                case InitializationStatus.SUCCESS:
                                    Log.i("SalesforceServices", "===== Salesforce init success");

                                    try {
                                        // getToken is asynchronous, so the listener runs later and
                                        // this branch returns at once.
                                        FirebaseMessaging.getInstance().getToken().addOnCompleteListener(new OnCompleteListener<String>() {
                                            @Override
                                            public void onComplete(Task<String> task) {
                                                if (task.isSuccessful()) {
                                                    final String token = task.getResult();
                                                    Log.i("===== SalesforceServices FCM registration token is", "received");

                                                    // The token is forwarded only when it is non-null
                                                    // and non-empty. Otherwise it is silently dropped.
                                                    if (token != null && !token.equals("") && !token.isEmpty()) {
                                                        try {
                                                            // Pass the FCM token to the Salesforce SDK
                                                            SFMCSdk.requestSdk(sdk -> {
                                                                Log.i("SalesforceServices", "====== SalesforceServices new token set");

                                                                // mp hands over the push module interface, and the
                                                                // token is stored through its push message manager.
                                                                sdk.mp(pushModuleInterface -> {
                                                                    // Save the token to SFMC
                                                                    pushModuleInterface.getPushMessageManager().setPushToken(token);
                                                                });
                                                            });
                                                        } catch (Exception e) {
                                                            Log.i("===== SalesforceServices FCM registration set token", "exception");
                                                            e.printStackTrace();
                                                        }
                                                    }
                                                } else {
                                                    // A failed token fetch is only logged. This code
                                                    // makes no retry.
                                                    Log.i("===== SalesforceServices FCM", "token failed");
                                                }
                                            }
                                        });
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                        Log.i("===== SalesforceServices FCM registration", "exception");
                                    }

                                    break;
                                case InitializationStatus.FAILURE:
                                    // On failure, no FCM token is requested, so push gets no token
                                    // from this run.
                                    Log.i("SalesforceServices", "===== Salesforce init failure");

                                    break;
                            }

                            return null;
                        }
                );
            }
        } catch (Exception e) {
            // Catches anything thrown while reading configuration or starting configuration, so a
            // setup error never reaches the caller.
            e.printStackTrace();
        }
    }
}
