/*
 * Replaces ScreenUtils' native methods under Robolectric. Each call and its arguments become one
 * line in NativeCalls, so tests can assert what reached native code and in what order. The one
 * getter returns savedEntainData instead of recording anything.
 */
package com.bralevo;

import com.bralevo.platform.ScreenUtils;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * The native side of ScreenUtils, as the Qt host implements it: records each call.
 */
@Implements(ScreenUtils.class)
public class ShadowScreenUtils {
    /**
     * The value cppOnGetEntainAppsflyerData returns. It stays null until a test sets it.
     */
    public static String savedEntainData;

    @Implementation
    protected static String cppOnGetEntainAppsflyerData() {
        return savedEntainData;
    }

    @Implementation
    protected static void cppOnSetEntainAppsflyerData(String data) {
        NativeCalls.add("setEntainAppsflyerData " + data);
    }

    @Implementation
    protected static void cppOnHandleAppReviewFailedOpenGooglePlay() {
        NativeCalls.add("reviewFailed");
    }

    /**
     * AppStartTest builds its expected orientation line in this same format.
     */
    @Implementation
    protected void onOrientationChanged(int iOrientation) {
        NativeCalls.add("orientation " + iOrientation);
    }

    /**
     * The lines "resume", "pause" and "back" are the ones the lifecycle test expects, in the order
     * the activity sends them.
     */
    @Implementation
    protected void onNativeOnResume() {
        NativeCalls.add("resume");
    }

    @Implementation
    protected void onNativeOnPause() {
        NativeCalls.add("pause");
    }

    @Implementation
    protected void onNativeBackButton() {
        NativeCalls.add("back");
    }

    @Implementation
    protected void cppOnHandlePushNotificationClicked(String pushId, String json) {
        NativeCalls.add("pushClicked " + pushId + " " + json);
    }

    @Implementation
    protected void cppOnHandleOAuthResponse(String json) {
        NativeCalls.add("oauth " + json);
    }

    @Implementation
    protected void cppOnHandleOAuthErrorReceived(String query, String errorType) {
        NativeCalls.add("oauthError " + query + " " + errorType);
    }

    @Implementation
    protected void cppSetAdjustADID(String adid) {
        NativeCalls.add("adjustADID " + adid);
    }
}
