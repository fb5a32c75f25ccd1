/*
 * Stand-in for the AppsFlyer SDK, which reports installs and events to AppsFlyer's servers and gets
 * the install's conversion data back. Here every call is written to the log; init keeps the
 * conversion listener, and start answers it as the server does for an install without a referrer:
 * an organic install, first launch once per install.
 */
package com.appsflyer;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;

public class AppsFlyerLib {
    private static final String TAG = "AppsFlyer";
    private static final AppsFlyerLib instance = new AppsFlyerLib();
    private AppsFlyerConversionListener conversionListener;

    public static AppsFlyerLib getInstance() {
        return instance;
    }

    public void init(String devKey, AppsFlyerConversionListener listener, Context context) {
        Log.i(TAG, "init: " + devKey);
        conversionListener = listener;
    }

    public void start(Context context) {
        Log.i(TAG, "start");
        SharedPreferences preferences = context.getSharedPreferences("appsflyer", Context.MODE_PRIVATE);
        long installTime = preferences.getLong("install_time", 0);
        boolean firstLaunch = installTime == 0;
        if (firstLaunch) {
            installTime = System.currentTimeMillis();
            preferences.edit().putLong("install_time", installTime).commit();
        }
        final Map<String, Object> conversionData = new HashMap<>();
        conversionData.put("af_status", "Organic");
        conversionData.put("is_first_launch", firstLaunch);
        conversionData.put("install_time", String.valueOf(installTime));
        final AppsFlyerConversionListener listener = conversionListener;
        if (listener != null) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    listener.onConversionDataSuccess(conversionData);
                }
            });
        }
    }

    public void setCustomerUserId(String id) {
        Log.i(TAG, "setCustomerUserId: " + id);
    }

    public void setCurrencyCode(String currencyCode) {
        Log.i(TAG, "setCurrencyCode: " + currencyCode);
    }

    public void logEvent(Context context, String eventName, Map<String, Object> eventValues) {
        StringBuilder text = new StringBuilder("logEvent: " + eventName + " {");
        for (Map.Entry<String, Object> entry : eventValues.entrySet()) {
            Object value = entry.getValue();
            text.append(' ').append(entry.getKey()).append('=').append(value)
                    .append(value == null ? "" : ":" + value.getClass().getSimpleName());
        }
        Log.i(TAG, text.append(" }").toString());
    }
}
