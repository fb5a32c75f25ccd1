/* Stand-in for the Marketing Cloud push SDK's log listener; AndroidLogListener writes to logcat. */
package com.salesforce.marketingcloud;

import android.util.Log;

public interface MCLogListener {
    void out(int level, String tag, String message);

    class AndroidLogListener implements MCLogListener {
        @Override
        public void out(int level, String tag, String message) {
            Log.println(level, tag, message);
        }
    }
}
