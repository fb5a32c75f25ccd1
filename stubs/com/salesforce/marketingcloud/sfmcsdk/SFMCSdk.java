/*
 * Stand-in for the Salesforce Marketing Cloud SDK, which registers the install and its contact with
 * Salesforce's servers. Here every call is written to the log. configure answers SUCCESS for a push
 * config whose ids are set and whose server URL is an https URL, FAILURE otherwise; requestSdk
 * waits for a successful configure, as the SDK queues such requests.
 */
package com.salesforce.marketingcloud.sfmcsdk;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.salesforce.marketingcloud.MarketingCloudConfig;
import com.salesforce.marketingcloud.sfmcsdk.components.logging.LogLevel;
import com.salesforce.marketingcloud.sfmcsdk.components.logging.LogListener;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

public class SFMCSdk {
    private static final String TAG = "SFMCSdk";
    public static final Companion Companion = new Companion();
    private static SFMCSdk sdk;
    private static LogListener logListener;
    private static final List<SFMCSdkReadyListener> waiting = new ArrayList<>();
    private final PushModuleInterface pushModule = new PushModuleInterface();
    private final Identity identity = new Identity();

    public static void setLogging(LogLevel level, LogListener listener) {
        logListener = listener;
        logListener.out(level, TAG, "logging on");
    }

    public static void configure(Context context, SFMCSdkModuleConfig config,
                                 final Function<InitializationStatus, Object> listener) {
        MarketingCloudConfig push = config.pushModuleConfig;
        boolean valid = push != null && !push.applicationId.isEmpty() && !push.accessToken.isEmpty()
                && !push.mid.isEmpty() && "https".equals(Uri.parse(push.serverUrl).getScheme());
        Log.i(TAG, "configure: " + (push == null ? "no push module" : push.applicationId + " mid " + push.mid
                + " server " + push.serverUrl + " icon " + push.smallIcon) + (valid ? " SUCCESS" : " FAILURE"));
        final InitializationStatus status = new InitializationStatus(valid ? InitializationStatus.SUCCESS : InitializationStatus.FAILURE);
        if (valid) {
            sdk = new SFMCSdk();
            for (SFMCSdkReadyListener ready : waiting) {
                ready.ready(sdk);
            }
            waiting.clear();
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.apply(status);
            }
        });
    }

    public static void requestSdk(SFMCSdkReadyListener listener) {
        if (sdk != null) {
            listener.ready(sdk);
        } else {
            waiting.add(listener);
        }
    }

    public Identity getIdentity() {
        return identity;
    }

    public void mp(PushModuleReadyListener listener) {
        listener.ready(pushModule);
    }

    public static class Companion {
        public void requestSdk(SFMCSdkReadyListener listener) {
            SFMCSdk.requestSdk(listener);
        }
    }

    public interface SFMCSdkReadyListener {
        void ready(SFMCSdk sdk);
    }

    public interface PushModuleReadyListener {
        void ready(PushModuleInterface pushModule);
    }

    /**
     * Here the push token and profile id are only logged, while the Salesforce SDK registers them
     * with its servers.
     */
    public static class PushModuleInterface {
        private final PushMessageManager pushMessageManager = new PushMessageManager();

        public PushMessageManager getPushMessageManager() {
            return pushMessageManager;
        }
    }

    public static class PushMessageManager {
        public void setPushToken(String token) {
            Log.i(TAG, "setPushToken: " + token);
        }
    }

    public static class Identity {
        public void setProfileId(String profileId) {
            Log.i(TAG, "setProfileId: " + profileId);
        }
    }
}
