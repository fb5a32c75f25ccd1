/*
 * Robolectric tests that start PokerActivity with chosen configuration settings and check how the
 * app sets up Adjust and how AndroidNative forwards attribution calls from native code. Results
 * are read back as SDK log lines, found by tag and text fragment through logged, and as calls
 * recorded in NativeCalls. Each test sets the configuration with config, builds the activity
 * through setup, and idles the main looper before asserting. NativeCalls is shared static state,
 * so setUp empties it before every test.
 */
package com.bralevo.adjust;

import static com.bralevo.TestSupport.await;
import static com.bralevo.TestSupport.config;
import static com.bralevo.TestSupport.idle;
import static com.bralevo.TestSupport.logged;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.adjust.sdk.Adjust;
import com.bralevo.NativeCalls;
import com.bralevo.PokerActivity;
import com.bralevo.ShadowAndroidNative;
import com.bralevo.ShadowScreenUtils;
import com.bralevo.platform.AndroidNative;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.firebase.messaging.FirebaseMessaging;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.util.HashMap;
import java.util.Map;

/** Adjust as the app sets it up, and the attribution calls native code makes through AndroidNative. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowScreenUtils.class, ShadowAndroidNative.class})
public class AdjustServicesTest {
    @Before
    public void setUp() {
        // NativeCalls is static and outlives a test, so clearing it here stops one test's native
        // calls from satisfying another test's assertions.
        NativeCalls.clear();
    }

    // The settings are applied before the activity is built, so its start-up reads them. idle then
    // runs whatever start-up posted to the main looper, which the log checks depend on.
    private static ActivityController<PokerActivity> start(String... settings) {
        config(settings);
        ActivityController<PokerActivity> controller = Robolectric.buildActivity(PokerActivity.class).setup();
        idle();
        return controller;
    }

    // Adjust.getAdid answers through a callback, and the one-element array lets the lambda store
    // the id. The value is read right after the call, so it is null unless the callback ran before
    // getAdid returned.
    private static String adid() {
        String[] adid = new String[1];
        Adjust.getAdid(id -> adid[0] = id);
        return adid[0];
    }

    // Pairs alternate arguments as key and value, so map("c", "1") gives {c=1} and map() gives an
    // empty map. An odd count throws ArrayIndexOutOfBoundsException at keyValues[i + 1].
    private static Map<String, String> map(String... keyValues) {
        Map<String, String> map = new HashMap<>();
        for (int i = 0; i < keyValues.length; i += 2) {
            map.put(keyValues[i], keyValues[i + 1]);
        }
        return map;
    }

    @Test
    public void sandboxStartReportsTheAdidFollowsTheLifecycleAndOptsOut() {
        // With a token and no production flag, the SDK is expected to start in sandbox with
        // VERBOSE logging. With opt.out also set, the test expects disable and no consent
        // tracking, even though track.opt.out is on too.
        ActivityController<PokerActivity> controller = start("mobile.adjust.appid.android=tok-1",
                "mobile.fdj.local.storage.ids=true", "mobile.adjust.opt.out=true", "mobile.adjust.track.opt.out=true");
        assertTrue(logged("Adjust", "initSdk: tok-1 sandbox log VERBOSE"));
        // The ADID reported to native code must match the one the Adjust SDK returns. This start
        // sets mobile.fdj.local.storage.ids=true; the production test below does not set it and
        // expects no adjustADID call.
        assertTrue(NativeCalls.all().contains("adjustADID " + adid()));
        assertTrue(logged("Adjust", "onResume"));
        controller.pause();
        assertTrue(logged("Adjust", "onPause"));
        assertTrue(logged("Adjust", "disable"));
        assertFalse(logged("Adjust", "trackMeasurementConsent"));
        // The Firebase push token is expected to have reached Adjust during start. It is read back
        // from FirebaseMessaging rather than written into the test.
        assertTrue(logged("Adjust", "setPushToken: " + FirebaseMessaging.getInstance().getToken().getResult()));
    }

    @Test
    public void productionStartTracksConsentFalseWithoutReportingTheAdid() {
        // Production switches the log level to INFO. Without opt.out, track.opt.out is expected to
        // lead to trackMeasurementConsent: false instead of disable.
        start("mobile.adjust.appid.android=tok-2", "mobile.adjust.production=true", "mobile.adjust.track.opt.out=true");
        assertTrue(logged("Adjust", "initSdk: tok-2 production log INFO"));
        assertTrue(logged("Adjust", "trackMeasurementConsent: false"));
        assertFalse(logged("Adjust", "disable"));
        assertFalse(NativeCalls.all().toString().contains("adjustADID"));
    }

    @Test
    public void noTokenNoAdjust() {
        start("mobile.adjust.opt.out=true");
        // No Adjust log line at all is expected, because opt.out alone, without an app token, must
        // not start the SDK.
        assertFalse(logged("Adjust", ""));
    }

    @Test
    public void nativeCodeTracksAdjustEvents() {
        // start() with no settings still builds the activity that AndroidNative wraps. Each Track
        // call is then checked through its trackEvent log line.
        AndroidNative androidNative = new AndroidNative(start().get());
        androidNative.TrackAdjustEvent("ev1");
        // The boolean decides whether revenue is attached. ev2 passes false and logs revenue=none
        // despite EUR and 9.5, while ev3 passes true and logs revenue=9.5 EUR.
        androidNative.TrackAdjustParamEvent("ev2", false, "EUR", 9.5, map("c", "1"), map("p", "2"));
        androidNative.TrackAdjustParamEvent("ev3", true, "EUR", 9.5, map(), map());
        androidNative.TrackAdjustRevenueEvent("ev4", "USD", 2.0);
        androidNative.TrackAdjustCallbackEvent("ev5", map("c", "3"));
        androidNative.TrackAdjustPartnerEvent("ev6", map("p", "4"));
        // These are three combinations of the two flags. Together they must produce enable,
        // disable and trackMeasurementConsent: true in the log.
        androidNative.SetAdjustEnabled(true, true);
        androidNative.SetAdjustEnabled(false, true);
        androidNative.SetAdjustEnabled(true, false);
        assertTrue(logged("Adjust", "trackEvent: ev1 revenue=none callback={} partner={}"));
        assertTrue(logged("Adjust", "trackEvent: ev2 revenue=none callback={c=1} partner={p=2}"));
        assertTrue(logged("Adjust", "trackEvent: ev3 revenue=9.5 EUR callback={} partner={}"));
        assertTrue(logged("Adjust", "trackEvent: ev4 revenue=2.0 USD callback={} partner={}"));
        assertTrue(logged("Adjust", "trackEvent: ev5 revenue=none callback={c=3} partner={}"));
        assertTrue(logged("Adjust", "trackEvent: ev6 revenue=none callback={} partner={p=4}"));
        assertTrue(logged("Adjust", "enable"));
        assertTrue(logged("Adjust", "disable"));
        assertTrue(logged("Adjust", "trackMeasurementConsent: true"));
    }

    @Test
    public void nativeCodeTracksTypedAppsFlyerEvents() {
        AndroidNative androidNative = new AndroidNative(start().get());
        // Values are typed per map: the first map's entries are sent as String, the second's as
        // Double and the third's as Boolean. So "TRUE" is logged as true.
        androidNative.TrackAppsFlyerEvent("purchase", "user-1", "EUR", map("name", "x"), map("price", "1.5"), map("vip", "TRUE"));
        assertTrue(logged("AppsFlyer", "setCustomerUserId: user-1"));
        assertTrue(logged("AppsFlyer", "setCurrencyCode: EUR"));
        assertTrue(logged("AppsFlyer", "name=x:String"));
        assertTrue(logged("AppsFlyer", "price=1.5:Double"));
        assertTrue(logged("AppsFlyer", "vip=true:Boolean"));

        // "1,5" does not parse as a double, so the whole event is expected to be dropped rather
        // than logged.
        androidNative.TrackAppsFlyerEvent("bad", "", null, map(), map("price", "1,5"), map());
        assertFalse(logged("AppsFlyer", "logEvent: bad"));
    }

    @Test
    public void idsAreFilledOnlyWhenAdjustIsOn() throws Exception {
        // mobile.adjust.on=true makes AndroidNative fill in the Adjust id and the Google
        // advertising id. They arrive asynchronously, so the test waits until both are non-empty.
        PokerActivity activity = start("mobile.adjust.on=true", "mobile.adjust.appid.android=tok-3").get();
        AndroidNative androidNative = new AndroidNative(activity);
        await(() -> !androidNative.getAdjustID().isEmpty() && !androidNative.getGoogleAdID().isEmpty());
        assertEquals(adid(), androidNative.getAdjustID());
        assertEquals(AdvertisingIdClient.getAdvertisingIdInfo(activity).getId(), androidNative.getGoogleAdID());

        // config() with no settings leaves Adjust off. A new AndroidNative then reports empty
        // strings for both ids instead of the ones fetched earlier.
        config();
        AndroidNative off = new AndroidNative(activity);
        assertEquals("", off.getAdjustID());
        assertEquals("", off.getGoogleAdID());
    }

    @Test
    public void advertisingIdReachesNativeCode() throws Exception {
        PokerActivity activity = start().get();
        String expected = "advertisingId " + AdvertisingIdClient.getAdvertisingIdInfo(activity).getId();
        // The advertising id reaches native code asynchronously, so the test polls NativeCalls
        // until the advertisingId call appears.
        new AndroidNative(activity).RequestAdvertisingInfo();
        await(() -> NativeCalls.all().contains(expected));
        assertTrue(NativeCalls.all().contains(expected));
    }
}
