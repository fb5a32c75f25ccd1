/*
 * Stand-in for the Adjust attribution SDK, which reports sessions and events to Adjust's servers.
 * Here every call is written to the log; initSdk generates the install's adid (kept in the app's
 * preferences) and reports the tracked session to the listeners of the config, as the server would.
 */
package com.adjust.sdk;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;

import java.util.UUID;

public class Adjust {
    private static final String TAG = "Adjust";
    private static String adid;

    public static void initSdk(final AdjustConfig config) {
        SharedPreferences preferences = config.context.getSharedPreferences("adjust", Context.MODE_PRIVATE);
        String id = preferences.getString("adid", null);
        if (id == null) {
            id = UUID.randomUUID().toString().replace("-", "");
            preferences.edit().putString("adid", id).commit();
        }
        adid = id;
        Log.i(TAG, "initSdk: " + config.appToken + " " + config.environment + " log " + config.logLevel);
        final AdjustSessionSuccess success = new AdjustSessionSuccess();
        success.adid = id;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Log.i(TAG, "session tracked: " + success.adid);
                if (config.sessionSucceededListener != null) {
                    config.sessionSucceededListener.onSessionTrackingSucceeded(success);
                }
            }
        });
    }

    public static void getGoogleAdId(Context context, OnGoogleAdIdReadListener listener) {
        try {
            // The lookup runs on the calling thread, and AdvertisingIdClient throws when called on
            // the main thread, so the listener gets null there; the SDK itself reads the id off
            // the main thread.
            listener.onGoogleAdIdRead(AdvertisingIdClient.getAdvertisingIdInfo(context).getId());
        } catch (Exception e) {
            listener.onGoogleAdIdRead(null);
        }
    }

    public static void getAdid(OnAdidReadListener listener) {
        listener.onAdidRead(adid);
    }

    public static void enable() {
        Log.i(TAG, "enable");
    }

    public static void disable() {
        Log.i(TAG, "disable");
    }

    public static void trackMeasurementConsent(boolean consent) {
        Log.i(TAG, "trackMeasurementConsent: " + consent);
    }

    public static void trackEvent(AdjustEvent event) {
        Log.i(TAG, "trackEvent: " + event);
    }

    public static void setPushToken(String token, Context context) {
        Log.i(TAG, "setPushToken: " + token);
    }

    public static void onResume() {
        Log.i(TAG, "onResume");
    }

    public static void onPause() {
        Log.i(TAG, "onPause");
    }
}
