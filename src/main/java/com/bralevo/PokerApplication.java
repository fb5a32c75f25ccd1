/*
 * Application entry point: logs the CPU architecture, runs the Qt setup in super.onCreate, then
 * initialises the shared config parser with the application context and, if push is enabled in
 * config, sets the notification icon colour from a config string. Exceptions from the config steps
 * are printed and startup continues.
 */
package com.bralevo;

import android.graphics.Color;
import android.util.Log;

import com.batch.android.Batch;
import com.bralevo.xmlParser.JavaXMLParser;

import org.qtproject.qt.android.bindings.QtApplication;

public class PokerApplication extends QtApplication{
    /**
     * Catches Throwable because a missing or incompatible library raises UnsatisfiedLinkError,
     * which is an Error rather than an Exception, so a failure is only logged.
     */
    private void loadLibStandart(String sLibName){
        try{
            Log.i("loadLibStandart", "try load lib: " + sLibName);
            System.loadLibrary(sLibName);
        }
        catch (Throwable t){
            Log.e("loadLibStandart", "initializing failed: " + t.getMessage());
        }
    }

    @Override
    public void onCreate() {
        String osArch = System.getProperty("os.arch");
        Log.i("PokerApplication", "ARCH: " + osArch);
        super.onCreate();

        try{
            JavaXMLParser.getInstance().init(getApplicationContext());


            if (JavaXMLParser.getInstance().GetXMLValueAsBool("mobile.batch.push.on")){
                Batch.Push.setNotificationsColor(Color.parseColor(JavaXMLParser.getInstance().GetXMLValueAsString("mobile.ui.color.notification.icon")));

            }


        } catch (Exception e) {
            e.printStackTrace();
        }

    }
}
