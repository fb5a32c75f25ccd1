/*
 * Robolectric tests that check what FirebaseAnalyticsHelper sends to Firebase Analytics and
 * Crashlytics, read back from their log lines. They also check that PokerLog writes each level to
 * the Android log and copies each message to the Crashlytics log. setUp builds PokerActivity
 * before every test.
 */
package com.bralevo.analitycs;

import static com.bralevo.TestSupport.logged;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.util.Log;

import com.bralevo.PokerActivity;
import com.bralevo.PokerLog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class FirebaseAnalyticsHelperTest {
    @Before
    public void setUp() {
        Robolectric.buildActivity(PokerActivity.class).setup();
    }

    @Test
    public void eventsAndScreensReachFirebaseAnalytics() {
        // A plain event is sent as select_content, with the event name as both item_id and
        // item_name.
        FirebaseAnalyticsHelper.trackEvent("lobby_open");
        assertTrue(logged("FirebaseAnalytics", "logEvent select_content"));
        assertTrue(logged("FirebaseAnalytics", "item_id=lobby_open:String"));
        assertTrue(logged("FirebaseAnalytics", "item_name=lobby_open:String"));

        FirebaseAnalyticsHelper.trackScreen("Lobby");
        assertTrue(logged("FirebaseAnalytics", "logEvent screen_view { screen_name=Lobby:String }"));

        // setCustomerId is checked only through the Crashlytics user id.
        FirebaseAnalyticsHelper.setCustomerId("customer-1");
        assertTrue(logged("FirebaseCrashlytics", "setUserId: customer-1"));
    }

    @Test
    public void eventParamsSendValueAsADouble() {
        Map<String, String> params = new HashMap<>();
        params.put("value", "9.99");
        params.put("currency", "EUR");
        // value is parsed into a Double while the other params stay Strings. "lots" cannot be
        // parsed, so the refund event is expected not to be logged at all.
        FirebaseAnalyticsHelper.trackEvent("purchase", params);
        assertTrue(logged("FirebaseAnalytics", "value=9.99:Double"));
        assertTrue(logged("FirebaseAnalytics", "currency=EUR:String"));

        params.put("value", "lots");
        FirebaseAnalyticsHelper.trackEvent("refund", params);
        assertFalse(logged("FirebaseAnalytics", "logEvent refund"));
    }

    @Test
    public void pokerLogWritesEachLevelAndCopiesToCrashlytics() {
        // Clearing ShadowLog makes the five T entries start at index 0. Entry i then matches the
        // i-th call, in the order d, i, w, e, v.
        ShadowLog.clear();
        PokerLog.d("T", "m-d");
        PokerLog.i("T", "m-i");
        PokerLog.w("T", "m-w");
        PokerLog.e("T", "m-e");
        PokerLog.v("T", "m-v");
        int[] levels = {Log.DEBUG, Log.INFO, Log.WARN, Log.ERROR, Log.VERBOSE};
        String[] messages = {"m-d", "m-i", "m-w", "m-e", "m-v"};
        for (int i = 0; i < levels.length; i++) {
            assertEquals(messages[i], ShadowLog.getLogsForTag("T").get(i).msg);
            assertEquals(levels[i], ShadowLog.getLogsForTag("T").get(i).type);
            assertTrue(logged("FirebaseCrashlytics", "log: " + messages[i]));
        }
    }
}
