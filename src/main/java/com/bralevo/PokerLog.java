/*
 * Thin logging facade: each method writes the message to Android logcat at its own level and also
 * appends it to the Crashlytics log, so the lines appear with a later crash report. Only the
 * message reaches Crashlytics, and the tag and level are dropped there. An Exception from either
 * call is printed rather than passed to the caller.
 */
package com.bralevo;

import android.util.Log;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

public class PokerLog {
    public static void d(String sTag, String sMessage){
        try{
            Log.d(sTag, sMessage);
            FirebaseCrashlytics.getInstance().log(sMessage);
        } catch (Exception e){
          e.printStackTrace();
        }
    }

    public static void i(String sTag, String sMessage){
        try{
            Log.i(sTag, sMessage);
            FirebaseCrashlytics.getInstance().log(sMessage);
        } catch (Exception e){
           e.printStackTrace();
        }
    }

    public static void e(String sTag, String sMessage){
        try{
            Log.e(sTag, sMessage);
            FirebaseCrashlytics.getInstance().log(sMessage);
        } catch (Exception e){
            e.printStackTrace();
        }
    }

    public static void w(String sTag, String sMessage){
        try{
            Log.w(sTag, sMessage);
            FirebaseCrashlytics.getInstance().log(sMessage);
        } catch (Exception e){
            e.printStackTrace();
        }
    }

    public static void v(String sTag, String sMessage){
        try{
            Log.v(sTag, sMessage);
            FirebaseCrashlytics.getInstance().log(sMessage);
        } catch (Exception e){
            e.printStackTrace();
        }
    }

}
