package com.bralevo.platform;

import com.bralevo.PokerLog;

/**
 * Location permission helper. The settings screen itself is opened by its caller,
 * AndroidNative.GoToAppSettings.
 */
public class LocationHelper {
    public static void goToAppSettings() {
        PokerLog.i("LocationHelper", "goToAppSettings");
    }
}
