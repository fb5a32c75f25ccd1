/*
 * Sends app events to Firebase Analytics through one static instance. setMainActivity must run
 * first, because before it the instance is null and every tracking call fails inside its try and
 * is only printed. Plain events are logged as a select-content event carrying the name, screens as
 * a screen-view event, and parameterised events under their own name. The customer id goes to
 * Crashlytics rather than Analytics.
 */
package com.bralevo.analitycs;

import android.app.Activity;
import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.bralevo.PokerLog;

import java.util.Map;

public class FirebaseAnalyticsHelper {
    final private static String TAG = "FirebaseAnalyticsHelper";

    private static Activity mActivity;

    private static FirebaseAnalytics mFirebaseAnalytics;


    public static void setMainActivity(Activity activity)
    {
        PokerLog.i(TAG ,"FirebaseAnalyticsHelper.setActivity()");
        mActivity = activity;
        // The only place the instance is set; the tracking methods read it without a null check.
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(activity);
    }


    public static void trackEvent(String eventName){
        PokerLog.i(TAG ,"FirebaseAnalyticsHelper.trackEvent() " + eventName);

        try{
            Bundle bundle = new Bundle();
            // The event name is carried as both the item id and the item name of a SELECT_CONTENT
            // event, so all plain events share one event type in reports.
            bundle.putString(FirebaseAnalytics.Param.ITEM_ID, eventName);
            bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, eventName);
            bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "string");
            mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);
        } catch (Exception e){
            e.printStackTrace();
        }
    }


    public static void trackScreen(String screenName){
        PokerLog.i(TAG ,"FirebaseAnalyticsHelper.trackScreen() " + screenName);
        try{
            Bundle bundle = new Bundle();
            bundle.putString(FirebaseAnalytics.Param.SCREEN_NAME, screenName);
            mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SCREEN_VIEW, bundle);
        } catch (Exception e){
            e.printStackTrace();
        }
    }

    public static void trackEvent(String eventName,Map<String, String> paramsMap){
        PokerLog.i(TAG ,"FirebaseAnalyticsHelper.trackEventWithParam() " + eventName);
        PokerLog.i(TAG ,"FirebaseAnalyticsHelper.trackEventWithParam() " + paramsMap.toString());
        try{
            Bundle bundle = new Bundle();
            for(Map.Entry<String, String> entry : paramsMap.entrySet()) {
                String key = entry.getKey();
                // Only the key "value" is sent as a number, so "9.99" becomes 9.99. A non-numeric
                // value throws NumberFormatException, which is caught below, so the whole event is
                // dropped.
                if(key.equals("value")) {
                    PokerLog.i(TAG ,"FirebaseAnalyticsHelper.trackEventWithParam: value");
                    bundle.putDouble(key, Double.parseDouble(entry.getValue()));
                } else {
                    bundle.putString(entry.getKey(), entry.getValue());
                }
            }
            mFirebaseAnalytics.logEvent(eventName, bundle);
        } catch (Exception e){
            e.printStackTrace();
        }
    }

    public static void setCustomerId(String customerId){
        PokerLog.i(TAG ,"FirebaseAnalyticsHelper.setCustomerId() " + customerId);
        try{
            FirebaseCrashlytics.getInstance().setUserId(customerId);
        } catch (Exception e){
            e.printStackTrace();
        }
    }
}
