/* Stand-in for the Salesforce SDK's log listener; AndroidLogger writes to logcat. */
package com.salesforce.marketingcloud.sfmcsdk.components.logging;

import android.util.Log;

public interface LogListener {
    void out(LogLevel level, String tag, String message);

    class AndroidLogger implements LogListener {
        @Override
        public void out(LogLevel level, String tag, String message) {
            Log.i(tag, level + ": " + message);
        }
    }
}
