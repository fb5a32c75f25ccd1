/*
 * Robolectric tests for AppsFlyerHelper. Each test starts PokerActivity with AppsFlyer settings,
 * takes the conversion listener the app registered with the AppsFlyer SDK, and feeds it conversion
 * data directly. On the Entain path, conversion fields become a JSON map keyed by {app:...}
 * placeholders, which is sent to native code as a setEntainAppsflyerData call. On the generic
 * path, the raw data is held until the Qt side has started and is then exposed through
 * ScreenUtils. AppsFlyerHelper and ScreenUtils keep this data in static fields, so setUp resets
 * them by reflection before each test.
 */
package com.bralevo.analitycs;

import static com.bralevo.TestSupport.config;
import static com.bralevo.TestSupport.idle;
import static com.bralevo.TestSupport.logged;
import static com.bralevo.TestSupport.setStatic;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.appsflyer.AppsFlyerConversionListener;
import com.appsflyer.AppsFlyerLib;
import com.bralevo.NativeCalls;
import com.bralevo.PokerActivity;
import com.bralevo.ShadowScreenUtils;
import com.bralevo.platform.ScreenUtils;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowScreenUtils.class)
public class AppsFlyerHelperTest {
    /**
     * These settings are reused across tests: ON switches AppsFlyer on, KEY supplies the dev key,
     * and ENTAIN selects the Entain placeholder events.
     */
    private static final String ON = "appsflyer.on=true";
    private static final String KEY = "appsflyer.devkey.android=dev-1";
    private static final String ENTAIN = "appsflyer.Entain.specific.events=true";

    @Before
    public void setUp() {
        NativeCalls.clear();
        // A null savedEntainData means no Entain data is saved yet. The save-once rule checked in
        // entainDataIsSavedOnlyWhileNoneIsSavedAndAgainOnFailure depends on this.
        ShadowScreenUtils.savedEntainData = null;
        // These statics survive between tests in one JVM. Clearing them stops earlier conversion
        // data, or an earlier started flag, from changing what a later test sees.
        setStatic(AppsFlyerHelper.class, "m_appsFlyerEntainJSONData", null);
        setStatic(AppsFlyerHelper.class, "m_conversionDataJSONObject", null);
        setStatic(AppsFlyerHelper.class, "m_bQtApllicationStarted", false);
        setStatic(ScreenUtils.class, "m_appsFlyerJSONData", null);
    }

    /** Starts the app with the settings and answers the SDK's own first conversion callback. */
    private static AppsFlyerConversionListener start(String... settings) throws Exception {
        config(settings);
        Robolectric.buildActivity(PokerActivity.class).setup();
        idle();
        // Clearing after idle drops any calls start-up recorded, leaving only those made by the
        // listener call under test, which savedEntainJson counts.
        NativeCalls.clear();
        // The listener is read from the SDK object's conversionListener field by reflection. This
        // lets tests call onConversionDataSuccess and onConversionDataFail directly.
        Field listener = AppsFlyerLib.class.getDeclaredField("conversionListener");
        listener.setAccessible(true);
        return (AppsFlyerConversionListener) listener.get(AppsFlyerLib.getInstance());
    }

    private static Map<String, Object> data(Object... keyValues) {
        Map<String, Object> data = new HashMap<>();
        // Every payload starts with af_status set to Non-organic, and later pairs can override it.
        // Keys must be Strings, or the cast throws ClassCastException.
        data.put("af_status", "Non-organic");
        for (int i = 0; i < keyValues.length; i += 2) {
            data.put((String) keyValues[i], keyValues[i + 1]);
        }
        return data;
    }

    private static JSONObject savedEntainJson() throws Exception {
        List<String> calls = NativeCalls.all();
        // Exactly one native call is required. The prefix "setEntainAppsflyerData " is cut off and
        // the rest is parsed as JSON.
        assertEquals(1, calls.size());
        return new JSONObject(calls.get(0).substring("setEntainAppsflyerData ".length()));
    }

    @Test
    public void startsOnlyWhenOnWithADevKey() throws Exception {
        // ON without KEY must log that the dev key is empty, and KEY with appsflyer.on=false must
        // not start either. Only the third start, with both, logs init with the key and then
        // start.
        start(ON);
        start(KEY, "appsflyer.on=false");
        assertTrue(logged("[AppsFlyer]", "dev key is empty"));
        assertFalse(logged("AppsFlyer", "start"));
        start(ON, KEY);
        assertTrue(logged("AppsFlyer", "init: dev-1"));
        assertTrue(logged("AppsFlyer", "start"));
    }

    @Test
    public void entainPlaceholdersAreFilledFromConversionData() throws Exception {
        start(ON, KEY, ENTAIN).onConversionDataSuccess(data("af_sub1", "wm1", "af_sub2", "bt1", "af_sub4", "td1",
                "af_sub5", "inv1", "af_sub6", "promo1", "af_sub7", "bonus1", "af_dp", "poker://x", "url", "home",
                "campaign", "spring", "media_source", "ads"));
        JSONObject json = savedEntainJson();
        String[][] expected = {{"wm", "wm1"}, {"btag", "bt1"}, {"tdpeh", "td1"}, {"invId", "inv1"}, {"promoID", "promo1"},
                {"bonusCode", "bonus1"}, {"deepLink", "poker://x&url=home"}, {"campaignName", "spring"}, {"mediaSource", "ads"}};
        for (String[] pair : expected) {
            assertEquals(pair[0], pair[1], json.getString("{app:" + pair[0] + "}"));
        }
    }

    @Test
    public void concatenatedCampaignFillsWmBtagTdpehAndNavigation() throws Exception {
        // A campaign of five @@@-separated parts, 7@@@b1@@@t1@@@app@@@home, fills wm with 7
        // (winning over af_sub1's w0), btag with b1 and tdpeh with t1. Parts four and five build
        // navigation?scheme=app&url=home, and campaignName is left empty.
        start(ON, KEY, ENTAIN).onConversionDataSuccess(data("af_sub1", "w0", "campaign", "7@@@b1@@@t1@@@app@@@home"));
        JSONObject json = savedEntainJson();
        assertEquals("7", json.getString("{app:wm}"));
        assertEquals("b1", json.getString("{app:btag}"));
        assertEquals("t1", json.getString("{app:tdpeh}"));
        assertEquals("navigation?scheme=app&url=home", json.getString("{app:deepLink}"));
        assertEquals("", json.getString("{app:campaignName}"));
    }

    @Test
    public void campaignPartsStillHoldingPlaceholdersOrTooFewAreSkipped() throws Exception {
        AppsFlyerConversionListener listener = start(ON, KEY, ENTAIN);
        // Parts that still hold a {app:...} placeholder are skipped one field at a time. wm and
        // btag keep af_sub1 and af_sub2, tdpeh takes t2, and the deep link stays empty because its
        // scheme part is a placeholder.
        listener.onConversionDataSuccess(data("af_sub1", "w0", "af_sub2", "b0",
                "campaign", "{app:WMID}@@@{app:btag}@@@t2@@@{app:scheme}@@@u"));
        JSONObject json = savedEntainJson();
        assertEquals("w0", json.getString("{app:wm}"));
        assertEquals("b0", json.getString("{app:btag}"));
        assertEquals("t2", json.getString("{app:tdpeh}"));
        assertEquals("", json.getString("{app:deepLink}"));

        NativeCalls.clear();
        // This campaign ends in an empty fifth part and is expected to count as too few parts, so
        // wm keeps af_sub1's w1.
        listener.onConversionDataSuccess(data("af_sub1", "w1", "campaign", "a@@@b@@@c@@@d@@@"));
        assertEquals("w1", savedEntainJson().getString("{app:wm}"));
    }

    @Test
    public void entainDataIsSavedOnlyWhileNoneIsSavedAndAgainOnFailure() throws Exception {
        AppsFlyerConversionListener listener = start(ON, KEY, ENTAIN);
        // Start-up may already have set Entain data. Nulling it makes the failure below run with
        // nothing stored, in which case nothing may be sent.
        setStatic(AppsFlyerHelper.class, "m_appsFlyerEntainJSONData", null);
        listener.onConversionDataFail("no answer");
        assertTrue(NativeCalls.all().isEmpty());

        listener.onConversionDataSuccess(data("af_sub1", "w1"));
        NativeCalls.clear();
        // With data marked as saved, a second success must send nothing. A later failure still
        // sends the helper's stored w1 payload, not w2.
        ShadowScreenUtils.savedEntainData = "{\"{app:wm}\":\"w1\"}";
        listener.onConversionDataSuccess(data("af_sub1", "w2"));
        assertTrue(NativeCalls.all().isEmpty());

        listener.onConversionDataFail("timeout");
        assertEquals("w1", savedEntainJson().getString("{app:wm}"));
    }

    @Test
    public void genericDataReachesScreenUtilsOnceQtHasStarted() throws Exception {
        // The betclic setting enables the generic path. Before setQtApplicationStarted(true),
        // ScreenUtils returns an empty string; setting the flag publishes the held data with its
        // types kept, so clicks reads back as an int.
        AppsFlyerConversionListener listener = start(ON, KEY, "appsflyer.betclic.send.params.to.web.page=true");
        listener.onConversionDataSuccess(data("media_source", "ads", "clicks", 3));
        assertEquals("", ScreenUtils.getAppsFlyerJSONData());

        AppsFlyerHelper.setQtApplicationStarted(true);
        JSONObject json = new JSONObject(ScreenUtils.getAppsFlyerJSONData());
        assertEquals("ads", json.getString("media_source"));
        assertEquals(3, json.getInt("clicks"));

        // Once Qt has started, each new conversion result replaces the ScreenUtils data at once.
        listener.onConversionDataSuccess(data("campaign", "c2"));
        assertEquals("c2", new JSONObject(ScreenUtils.getAppsFlyerJSONData()).getString("campaign"));
    }

    @Test
    public void eventsAndCustomerIdReachAppsFlyer() throws Exception {
        start(ON, KEY);
        // trackEvent without params logs an empty map { }, and with params each value is logged as
        // a String. trackScreen only writes the helper's own [AppsFlyer] log line and sends
        // nothing to the SDK, which the final assertFalse checks.
        AppsFlyerHelper.trackEvent("lobby");
        Map<String, String> params = new HashMap<>();
        params.put("table", "t1");
        AppsFlyerHelper.trackEvent("join", params);
        AppsFlyerHelper.setCustomerId("customer-9");
        AppsFlyerHelper.trackScreen("Cashier");
        assertTrue(logged("AppsFlyer", "logEvent: lobby { }"));
        assertTrue(logged("AppsFlyer", "logEvent: join { table=t1:String }"));
        assertTrue(logged("AppsFlyer", "setCustomerUserId: customer-9"));
        assertTrue(logged("[AppsFlyer]", "trackScreen: Cashier"));
        assertFalse(logged("AppsFlyer", "Cashier"));
    }
}
