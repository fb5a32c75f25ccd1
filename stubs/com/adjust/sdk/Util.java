/*
 * Stand-in for the Adjust SDK's helpers: an uninstall-detection push is the silent one whose data
 * says "adjust_purpose" = "uninstall detection".
 */
package com.adjust.sdk;

import java.util.Map;

public class Util {
    public static boolean isAdjustUninstallDetectionPayload(Map<String, String> payload) {
        return payload != null && "uninstall detection".equals(payload.get("adjust_purpose"));
    }
}
