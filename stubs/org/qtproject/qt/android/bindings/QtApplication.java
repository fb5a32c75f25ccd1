/*
 * Stand-in for Qt's Android application class. On a phone the Qt host loads its C++ libraries from
 * here; under Robolectric there is no C++ side, so this is a plain Application that logs its start.
 */
package org.qtproject.qt.android.bindings;

import android.app.Application;
import android.util.Log;

public class QtApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        Log.i("Qt", "QtApplication onCreate: " + getPackageName());
    }
}
