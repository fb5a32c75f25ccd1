/*
 * Boots the app under Robolectric with ScreenUtils' native methods replaced by recorders. Start-up
 * effects are checked through the log and NativeCalls: config loading, each integration's setup,
 * lifecycle forwarding, and the splash's removal.
 */
package com.bralevo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static com.bralevo.TestSupport.idle;
import static com.bralevo.TestSupport.logged;

import android.view.View;
import android.view.ViewGroup;

import com.bralevo.platform.ScreenUtils;
import com.bralevo.platform.SystemInfo;
import com.bralevo.xmlParser.JavaXMLParser;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

/**
 * The app as Android starts it: PokerApplication from the manifest, then PokerActivity.
 * Run with -Drobolectric.logging=stdout to see the start-up log.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowScreenUtils.class)
public class AppStartTest {
    @Before
    public void setUp() {
        // NativeCalls is static and shared by all tests, so it is emptied before each one.
        NativeCalls.clear();
    }

    @Test
    public void applicationLogsArchitectureLoadsConfigAndColoursBatch() {
        // Robolectric creates the manifest's application before each test, so these checks need no
        // activity.
        assertTrue(logged("PokerApplication", "ARCH: " + System.getProperty("os.arch")));
        assertTrue(JavaXMLParser.getInstance().GetXMLInitialized());
        assertTrue(logged("Batch", "Push.setNotificationsColor: ff1b5e20"));
    }

    @Test
    public void activityStartConfiguresEveryIntegration() {
        // setup() runs create, start and resume. idle() then runs the listeners the SDKs queued on
        // the main looper.
        PokerActivity activity = Robolectric.buildActivity(PokerActivity.class).setup().get();
        idle();

        assertEquals("com.bralevo", SystemInfo.getAppIdentifier());
        assertTrue(logged("FirebaseAnalyticsHelper", "setActivity"));
        assertTrue(logged("Adjust", "initSdk: adjustAppToken01 sandbox log VERBOSE"));
        assertTrue(logged("AppsFlyer", "init: appsflyerDevKey01"));
        assertTrue(logged("Batch", "setConfig: BATCHAPIKEY0001"));
        assertTrue(logged("Emarsys", "setup: EMS00-00001 contactFieldId 3"));
        assertTrue(logged("SFMCSdk", "configure: sfmc-app-id-0001 mid 100000001"));
        assertTrue(logged("SalesforceServices", "Salesforce init success"));
        assertTrue(ScreenUtils.openUrl("tel:123"));
        assertNotNull(activity);
    }

    @Test
    public void lifecycleReachesScreenUtils() {
        ActivityController<PokerActivity> controller = Robolectric.buildActivity(PokerActivity.class).setup();
        idle();
        assertTrue(ScreenUtils.isForeground);
        // Cleared after start-up so that the list below holds only what the following steps
        // forward, in order.
        NativeCalls.clear();
        controller.pause();
        // isForeground follows onPause as well as onResume.
        assertTrue(!ScreenUtils.isForeground);
        controller.resume();
        controller.get().onBackPressed();
        controller.configurationChange();
        // configurationChange reaches onConfigurationChanged, which reports the current
        // orientation. The expected line is therefore built from the same getter.
        assertEquals(java.util.Arrays.asList("pause", "resume", "back",
                "orientation " + ScreenUtils.getScreenOrientation()), NativeCalls.all());
    }

    @Test
    public void splashShowsUntilHidden() {
        PokerActivity activity = Robolectric.buildActivity(PokerActivity.class).setup().get();
        ViewGroup content = activity.findViewById(android.R.id.content);
        // Before it is hidden, the splash is the content view's only child.
        assertEquals(1, content.getChildCount());
        View splash = content.getChildAt(0);
        assertEquals(View.VISIBLE, splash.getVisibility());

        // hideSplashScreen is reached through ScreenUtils. idle() runs the removal in case it was
        // posted to the main looper.
        ScreenUtils.hideSplashScreen();
        idle();
        assertEquals(0, content.getChildCount());
        assertNull(splash.getParent());
    }
}
