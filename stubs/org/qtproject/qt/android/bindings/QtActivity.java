/*
 * Stand-in for Qt's Android activity. On a phone it starts the Qt C++ host and its window; under
 * Robolectric there is no C++ side, so this is a plain Activity that logs its start.
 */
package org.qtproject.qt.android.bindings;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

public class QtActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i("Qt", "QtActivity onCreate: " + getClass().getName());
    }
}
