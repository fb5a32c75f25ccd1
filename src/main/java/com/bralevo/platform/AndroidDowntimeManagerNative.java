/*
 * Tells native code whether the active network reports internet capability, using
 * ConnectivityManager.
 */
package com.bralevo.platform;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;

import com.bralevo.PokerLog;

public class AndroidDowntimeManagerNative
{
    private final Activity m_activity;

    //
    // METHODS
    //

    public AndroidDowntimeManagerNative( Activity activity )
    {
        PokerLog.i( "===== AndroidDowntimeManagerNative", "AndroidDowntimeManagerNative" );

        m_activity = activity;
    }

    /**
     * Returns false when there is no active network or its capabilities are unknown. If the lookup
     * throws, it returns true, so an error counts as connected.
     */
    public boolean getConnectedToInternet()
    {
        try
        {
            ConnectivityManager cm = (ConnectivityManager) m_activity.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
            Network network = cm.getActiveNetwork();

            NetworkCapabilities nc = cm.getNetworkCapabilities(network);
            return nc == null ? false : nc.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        return true;
    }

}
