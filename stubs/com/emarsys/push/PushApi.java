/* Stand-in for the Emarsys SDK's push API: see Emarsys. */
package com.emarsys.push;

import android.util.Log;

public class PushApi {
    public void setPushToken(String pushToken) {
        Log.i("Emarsys", "setPushToken: " + pushToken);
    }
}
