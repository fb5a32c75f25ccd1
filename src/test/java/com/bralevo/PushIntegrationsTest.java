/*
 * Starts PokerActivity with a config built for each test, then checks through the log and
 * NativeCalls how Batch, Emarsys and Salesforce are set up. It also checks what a Batch
 * notification tap opens and what AndroidNative's methods pass on to each provider. The native
 * methods of both AndroidNative and ScreenUtils are replaced by recorders.
 */
package com.bralevo;

import static com.bralevo.TestSupport.config;
import static com.bralevo.TestSupport.idle;
import static com.bralevo.TestSupport.logged;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;

import androidx.core.app.NotificationCompat;

import com.batch.android.Batch;
import com.bralevo.batch.NotificationInterceptor;
import com.bralevo.platform.AndroidNative;
import com.google.firebase.messaging.FirebaseMessaging;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowAndroidNative.class, ShadowScreenUtils.class})
public class PushIntegrationsTest {
    // The four Salesforce settings. Tests drop or change one of them to see setup skipped or
    // failing.
    private static final String[] SALESFORCE = {"mobile.salesforce.appid=sf-app", "mobile.salesforce.access.token=sf-token",
            "mobile.salesforce.mid=42", "mobile.salesforce.marketing.cloud=https://cloud.invalid/"};

    @Before
    public void setUp() {
        NativeCalls.clear();
    }

    // The config is loaded before the activity is built so that onCreate reads it. idle() then
    // runs the SDK listeners queued on the main looper.
    private static PokerActivity start(String... settings) {
        config(settings);
        PokerActivity activity = Robolectric.buildActivity(PokerActivity.class).setup().get();
        idle();
        return activity;
    }

    // Reads the token straight from the Firebase Messaging task's result.
    private static String fcmToken() {
        return FirebaseMessaging.getInstance().getToken().getResult();
    }

    @Test
    public void batchIsSetUpWithItsKey() {
        // The API key turns on all Batch setup, and opt.out=true is expected to produce an optOut
        // call.
        start("mobile.batch.push.android.api.key=KEY-1", "mobile.batch.opt.out=true");
        assertTrue(logged("Batch", "Push.setSmallIconResourceId: " + R.drawable.ic_notification));
        assertTrue(logged("Batch", "setConfig: KEY-1"));
        assertTrue(logged("Batch", "onStart: PokerActivity"));
        assertTrue(logged("Batch", "optOut"));
        assertTrue(logged("Batch", "Push.setNotificationInterceptor: " + NotificationInterceptor.class.getName()));
    }

    @Test
    public void batchWithoutKeyGetsNothing() {
        // With the opt-out flag set but no API key, none of these Batch calls may appear.
        start("mobile.batch.opt.out=true");
        for (String call : new String[]{"setConfig", "optOut", "onStart", "Push.setSmallIconResourceId", "Push.setNotificationInterceptor"}) {
            assertFalse(call, logged("Batch", call));
        }
    }

    @Test
    public void interceptorGivesAOneShotTapIntoPokerActivity() {
        // The activity is only built, not set up, because the interceptor needs it only as a
        // Context.
        Activity activity = Robolectric.buildActivity(PokerActivity.class).get();
        PendingIntent[] taps = new PendingIntent[2];
        // Builds two notifications with ids 7 and 8 and different payloads.
        for (int i = 0; i < taps.length; i++) {
            Bundle payload = new Bundle();
            payload.putString("batch", "payload-" + i);
            taps[i] = new NotificationInterceptor().getPushNotificationCompatBuilder(
                    activity, new NotificationCompat.Builder(activity, "c"), payload, 7 + i).build().contentIntent;
        }
        // Checked from last to first, so the first tap is read after the second was built and must
        // still carry its own payload.
        for (int i = taps.length - 1; i >= 0; i--) {
            Intent intent = shadowOf(taps[i]).getSavedIntent();
            assertEquals(PokerActivity.class.getName(), intent.getComponent().getClassName());
            assertTrue((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
            assertEquals("payload-" + i, intent.getBundleExtra(Batch.Push.PAYLOAD_EXTRA).getString("batch"));
            // FLAG_ONE_SHOT limits each tap's PendingIntent to a single use.
            assertTrue((shadowOf(taps[i]).getFlags() & PendingIntent.FLAG_ONE_SHOT) != 0);
        }
    }

    @Test
    public void emarsysIsSetUpWithTheDeviceHashThenGetsTheToken() {
        // ANDROID_ID is set before start so that setup reads this device id.
        Settings.Secure.putString(Robolectric.buildActivity(PokerActivity.class).get().getContentResolver(),
                Settings.Secure.ANDROID_ID, "device-7");
        start("emarsys.on=true", "emarsys.android.mobileEngageApplicationCode=EMS-1", "emarsys.contactFieldId=9");
        // The contactFieldId sent is the hash of the device id, not the configured 9.
        assertTrue(logged("Emarsys", "setup: EMS-1 contactFieldId " + "device-7".hashCode()));
        assertTrue(logged("Emarsys", "setPushToken: " + fcmToken()));
    }

    @Test
    public void salesforceIsConfiguredAndGetsTheTokenOnSuccess() {
        start(SALESFORCE);
        // This line is expected only with all four settings and an https marketing cloud URL, and
        // it ends in SUCCESS.
        assertTrue(logged("SFMCSdk", "configure: sf-app mid 42 server https://cloud.invalid/ icon " + R.drawable.ic_notification + " SUCCESS"));
        assertTrue(logged("SFMCSdk", "setPushToken: " + fcmToken()));
    }

    @Test
    public void salesforceNeedsAllFourSettingsAndASuccess() {
        // With the marketing cloud URL missing, configure is never called.
        start(SALESFORCE[0], SALESFORCE[1], SALESFORCE[2]);
        assertFalse(logged("SFMCSdk", "configure"));
        // A plain http URL gets as far as init but fails there, and a failed init sends no push
        // token.
        start(SALESFORCE[0], SALESFORCE[1], SALESFORCE[2], "mobile.salesforce.marketing.cloud=http://plain.invalid/");
        assertTrue(logged("SalesforceServices", "Salesforce init failure"));
        assertFalse(logged("SFMCSdk", "setPushToken"));
    }

    @Test
    public void nativeCodeDrivesThePushProviders() {
        // AndroidNative is built on a fully started activity.
        AndroidNative androidNative = new AndroidNative(start(SALESFORCE));
        androidNative.SetEmarsysContactFieldValue("player@mail.test");
        androidNative.SetBatchUserID("user-1");
        // An empty user id is saved as null, which clears the identifier.
        androidNative.SetBatchUserID("");
        androidNative.SetBatchEnabled(true);
        // Enabling opts in and calls onStart with the activity again. Disabling opts out.
        androidNative.SetBatchEnabled(false);
        androidNative.SetSalesforceContactKey("contact-1");
        androidNative.TrackBatchEvent("deposit", "first");
        androidNative.TrackBatchAttribute("level", "gold");
        androidNative.RequestFirebaseToken();
        idle();
        assertTrue(logged("Emarsys", "setContact: player@mail.test"));
        assertTrue(logged("Batch", "User.save: identifier=user-1"));
        assertTrue(logged("Batch", "User.save: identifier=null"));
        assertTrue(logged("Batch", "optIn"));
        assertTrue(logged("Batch", "onStart: PokerActivity"));
        assertTrue(logged("Batch", "optOut"));
        assertTrue(logged("SFMCSdk", "setProfileId: contact-1"));
        assertTrue(logged("Batch", "User.trackEvent: deposit first"));
        assertTrue(logged("Batch", "User.save: level=gold"));
        // The token reaches native code through cppOnProcessFirebaseToken, which
        // ShadowAndroidNative records.
        assertTrue(NativeCalls.all().contains("firebaseToken " + fcmToken()));
    }
}
