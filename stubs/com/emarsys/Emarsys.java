/*
 * Stand-in for the Emarsys SDK, which registers the install and its contact with Emarsys's servers.
 * Here every call is written to the log; the push API exists only once setup has run.
 */
package com.emarsys;

import android.util.Log;

import com.emarsys.config.EmarsysConfig;
import com.emarsys.push.PushApi;

public class Emarsys {
    private static PushApi push;

    public static void setup(EmarsysConfig config) {
        Log.i("Emarsys", "setup: " + config.applicationCode + " contactFieldId " + config.contactFieldId);
        push = new PushApi();
    }

    public static PushApi getPush() {
        return push;
    }

    public static void setContact(String contactFieldValue) {
        Log.i("Emarsys", "setContact: " + contactFieldValue);
    }
}
