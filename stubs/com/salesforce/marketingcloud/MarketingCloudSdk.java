/* Stand-in for the Marketing Cloud push SDK's logging switches. */
package com.salesforce.marketingcloud;

public class MarketingCloudSdk {
    private static int logLevel;
    private static MCLogListener logListener;

    public static void setLogLevel(int level) {
        logLevel = level;
    }

    public static void setLogListener(MCLogListener listener) {
        logListener = listener;
        logListener.out(logLevel, "MarketingCloudSdk", "log level " + logLevel);
    }
}
