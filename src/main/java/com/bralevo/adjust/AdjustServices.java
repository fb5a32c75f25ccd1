/*
 * Starts Adjust attribution from config values and wires its hooks into the running app.
 * setMainActivity is the single entry point. It stores the activity statically and builds an
 * AdjustConfig whose environment and log level follow the production flag. It can add session
 * listeners that hand the Adjust device id to ScreenUtils. It then starts the SDK, registers
 * lifecycle callbacks that forward resume and pause, and applies the consent flags. Last, it asks
 * Firebase Messaging for a push token, which is passed to Adjust asynchronously. When the Android
 * app token is absent or empty, only the activity is stored.
 */
package com.bralevo.adjust;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.util.Log;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustConfig;
import com.adjust.sdk.AdjustSessionFailure;
import com.adjust.sdk.AdjustSessionSuccess;
import com.adjust.sdk.LogLevel;
import com.adjust.sdk.OnSessionTrackingFailedListener;
import com.adjust.sdk.OnSessionTrackingSucceededListener;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;
import com.bralevo.PokerLog;
import com.bralevo.platform.ScreenUtils;
import com.bralevo.xmlParser.JavaXMLParser;

public class AdjustServices {
        /**
         * Every step runs inside one try, so a failure in a config lookup or SDK setup is printed
         * and the steps after it are skipped; the token request has its own inner try.
         */
        static public void setMainActivity(Activity activity){
                try {
                        Log.i("AdjustServices", "===== AdjustServices setMainActivity");
                        // Kept in a static field because the token callback below runs later and
                        // reads the application context from it.
                        m_activity = activity;
                        String appToken = JavaXMLParser.getInstance().GetXMLValueAsString("mobile.adjust.appid.android");
                        // An unset or empty token disables Adjust entirely: none of the later
                        // steps run, including lifecycle forwarding and push-token registration.
                        if (appToken != null && !appToken.isEmpty()) {
                                boolean production = JavaXMLParser.getInstance().GetXMLValueAsBool("mobile.adjust.production");
                                String propEnv = "sandbox";
                                // Example: production false gives environment "sandbox" and,
                                // below, VERBOSE SDK logging; true gives "production" with the
                                // SDK's default log level.
                                if (production) {
                                        propEnv = "production";
                                }

                                AdjustConfig config = new AdjustConfig(m_activity, appToken, propEnv);
                                if (!production) {
                                        config.setLogLevel(LogLevel.VERBOSE);
                                }
                                boolean useLocalStorage = JavaXMLParser.getInstance().GetXMLValueAsBool("mobile.fdj.local.storage.ids");
                                // Session listeners are attached only under this flag; without
                                // them this class never hands the Adjust id to ScreenUtils.
                                if (useLocalStorage) {
                                        config.setOnSessionTrackingSucceededListener(new OnSessionTrackingSucceededListener() {
                                                @Override
                                                public void onSessionTrackingSucceeded(AdjustSessionSuccess sessionSuccessResponseData) {
                                                        Log.i("AdjustServices", "===== AdjustServices tracking success");
                                                        ScreenUtils.getInstance().cppSetAdjustADID(sessionSuccessResponseData.adid);
                                                }
                                        });
                                        config.setOnSessionTrackingFailedListener(new OnSessionTrackingFailedListener() {
                                                @Override
                                                public void onSessionTrackingFailed(AdjustSessionFailure sessionFailureResponseData) {
                                                        PokerLog.i("===== AdjustServices tracking failed:", sessionFailureResponseData.message);
                                                }
                                        });
                                }

                                // All config changes are made above because the config is handed
                                // to the SDK here.
                                Adjust.initSdk(config);

                                // Registered on the Application, so the resume and pause of every
                                // activity reach Adjust, not just those of this one.
                                if (m_activity.getApplication() != null) {
                                        m_activity.getApplication()
                                                .registerActivityLifecycleCallbacks(new AdjustLifecycleCallbacks());
                                }

                                // GDPR opt-out handling
                                boolean bAdjustOptOut = JavaXMLParser.getInstance().GetXMLValueAsBool("mobile.adjust.opt.out");
                                boolean bAdjustTrackOptOut = JavaXMLParser.getInstance().GetXMLValueAsBool("mobile.adjust.track.opt.out");
                                // Full opt-out takes precedence. When both flags are true, only
                                // disable runs. When only the track flag is true, measurement
                                // consent is withdrawn while the SDK stays enabled. With both
                                // false, the defaults stay.
                                if (bAdjustOptOut) {
                                        Adjust.disable();
                                } else if (bAdjustTrackOptOut) {
                                        Adjust.trackMeasurementConsent(false);
                                }

                                try{
                                        // The request is asynchronous, so this method returns
                                        // before the token is known; this try only covers starting
                                        // the request, not the callback.
                                        FirebaseMessaging.getInstance().getToken()
                                                .addOnCompleteListener(new OnCompleteListener<String>() {
                                                        @Override
                                                        public void onComplete(Task<String> task) {
                                                                String registrationId = "";

                                                                // A failed token request returns early, and Adjust
                                                                // gets no push token on this run.
                                                                if (!task.isSuccessful()) {
                                                                        Log.i("===== Adjust FCM", "token failed");
                                                                        return;
                                                                } else {
                                                                        registrationId = task.getResult();
                                                                        Log.i("===== Adjust FCM registration token is", "received");
                                                                }

                                                                // A null or empty result is ignored, so setPushToken
                                                                // is only called with a non-empty token.
                                                                if (registrationId != null &&
                                                                        !registrationId.equals("") &&
                                                                        !registrationId.isEmpty()) {
                                                                        // This inner try catches an exception from
                                                                        // setPushToken inside the callback, where the outer
                                                                        // try no longer applies.
                                                                        try {
                                                                                Log.i("Adjust", "====== Adjust new token set");
                                                                                Adjust.setPushToken(registrationId, m_activity.getApplicationContext());
                                                                        } catch (Exception ex) {
                                                                                Log.i("===== Adjust FCM registration set token", "exception");
                                                                                ex.printStackTrace();
                                                                        }
                                                                }
                                                        }
                                                });
                                } catch (Exception ex) {
                                        ex.printStackTrace();
                                        Log.i("===== Adjust FCM registration", "exception");
                                }
                        }
                }
                catch (Exception e)
                {
                        e.printStackTrace();
                }
        }
        private static Activity m_activity;
        /**
         * Only resume and pause are forwarded; the other hooks are required by the interface and
         * left empty.
         */
        private static final class AdjustLifecycleCallbacks implements Application.ActivityLifecycleCallbacks {

                @Override
                public void onActivityCreated(Activity activity, Bundle savedInstanceState) {

                }

                @Override
                public void onActivityStarted(Activity activity) {

                }

                @Override
                public void onActivityResumed(Activity activity) {
                        Log.i("AdjustServices", "===== AdjustServices onActivityResumed");
                        Adjust.onResume();
                }
                @Override
                public void onActivityPaused(Activity activity) {
                        Log.i("AdjustServices", "===== AdjustServices onActivityPaused");
                        Adjust.onPause();
                }

                @Override
                public void onActivityStopped(Activity activity) {

                }

                @Override
                public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

                }

                @Override
                public void onActivityDestroyed(Activity activity) {

                }
        }
}
