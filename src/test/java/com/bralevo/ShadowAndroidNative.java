/*
 * Replaces AndroidNative's native methods under Robolectric. Each call appends one line, naming
 * the call and its argument, to NativeCalls, where tests read it back.
 */
package com.bralevo;

import com.bralevo.platform.AndroidNative;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * The native side of AndroidNative, as the Qt host implements it: records each call.
 */
@Implements(AndroidNative.class)
public class ShadowAndroidNative {
    @Implementation
    protected void cppOnProcessFirebaseToken(String token) {
        NativeCalls.add("firebaseToken " + token);
    }

    @Implementation
    protected void cppOnProcessAdvertisingId(String adid) {
        NativeCalls.add("advertisingId " + adid);
    }

    /**
     * Static methods are replaced as static methods, matching how AndroidNative declares them.
     */
    @Implementation
    protected static void cppNotifyUserToEnableSocialMediaAccessPermission() {
        NativeCalls.add("notifyEnablePermission");
    }

    @Implementation
    protected static void cppEnableWriteToExternalStorage(String url) {
        NativeCalls.add("enableWrite " + url);
    }
}
