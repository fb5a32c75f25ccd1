/*
 * Exercises the static ScreenUtils and SystemInfo helpers that native code calls without passing a
 * context. They work from the activity held in the static mainActivity_ field, so each test first
 * builds a PokerActivity, then clears NativeCalls of anything launch reported. The screen tests
 * pin display size and density with Robolectric qualifiers and read orientation from the display's
 * rotation.
 */
package com.bralevo.platform;

import static com.bralevo.TestSupport.idle;
import static com.bralevo.TestSupport.logged;
import static com.bralevo.TestSupport.setStatic;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.view.Surface;
import android.webkit.CookieManager;

import com.bralevo.NativeCalls;
import com.bralevo.PokerActivity;
import com.bralevo.ShadowScreenUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.Collections;
import java.util.Locale;

/** The static platform calls native code makes through ScreenUtils and SystemInfo. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowScreenUtils.class)
public class ScreenUtilsTest {
    private PokerActivity activity;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(PokerActivity.class).setup().get();
        idle();
        NativeCalls.clear();
    }

    @Test
    public void openUrlStartsTheMatchingIntent() {
        // A mailto URL is split into ACTION_SEND extras: the address goes into an EXTRA_EMAIL
        // array, subject and body into the subject and text extras, and cc into an EXTRA_CC array.
        assertTrue(ScreenUtils.openUrl("mailto:desk@poker.test?subject=Hi&body=Text&cc=boss@poker.test"));
        Intent mail = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertArrayEquals(new String[]{"desk@poker.test"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertEquals("Hi", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("Text", mail.getStringExtra(Intent.EXTRA_TEXT));
        assertArrayEquals(new String[]{"boss@poker.test"}, mail.getStringArrayExtra(Intent.EXTRA_CC));

        // A tel URL starts ACTION_DIAL, while an https URL starts ACTION_VIEW carrying the same
        // URI.
        assertTrue(ScreenUtils.openUrl("tel:+3312345"));
        assertEquals(Intent.ACTION_DIAL, shadowOf(activity).getNextStartedActivity().getAction());
        assertTrue(ScreenUtils.openUrl("https://poker.test/help"));
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(Uri.parse("https://poker.test/help"), view.getData());

        // With the static activity cleared, openUrl returns false instead of starting anything.
        setStatic(ScreenUtils.class, "mainActivity_", null);
        assertFalse(ScreenUtils.openUrl("https://poker.test/help"));
    }

    @Test
    public void reviewFlowLaunchesWithThePlayStoreAndFallsBackWithout() {
        // With no store package installed, the launch still ends in exactly one native call, which
        // the last assertion shows is "reviewFailed".
        assertTrue(ScreenUtils.canOpenReviewController());
        ScreenUtils.openReviewController();
        idle();
        assertEquals(1, NativeCalls.all().size());

        PackageInfo store = new PackageInfo();
        store.packageName = "com.android.vending";
        // Once the store package is installed the task succeeds and is logged, and the count stays
        // at 1, so success reports nothing to native code.
        shadowOf(activity.getPackageManager()).installPackage(store);
        ScreenUtils.openReviewController();
        idle();
        assertTrue(logged(ScreenUtils.class.getName(), "LaunchReview task is successful"));
        assertEquals(1, NativeCalls.all().size());

        // A finished activity makes the attempt fail again, giving two "reviewFailed" calls in
        // all.
        activity.finish();
        ScreenUtils.openReviewController();
        idle();
        assertEquals(Collections.nCopies(2, "reviewFailed"), NativeCalls.all());
    }

    @Test
    @Config(qualifiers = "w360dp-h640dp-xxhdpi")
    public void phoneScreenFacts() {
        // 360 by 640 dp at xxhdpi gives a density of 3.0, a DP width of 360 and a phone result
        // (0).
        assertEquals(360, ScreenUtils.getScreenWidth());
        assertEquals(640, ScreenUtils.getScreenHeight());
        assertEquals(3.0f, ScreenUtils.getDensity(), 0);
        assertEquals(0, ScreenUtils.isTablet());
        assertEquals(360f, ScreenUtils.getDPWidth(), 0.5f);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, ScreenUtils.getScreenOrientation());
        // A rotation of 180 degrees on a portrait display reports reverse portrait.
        shadowOf(activity.getWindowManager().getDefaultDisplay()).setRotation(Surface.ROTATION_180);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT, ScreenUtils.getScreenOrientation());
    }

    @Test
    @Config(qualifiers = "w1280dp-h800dp-mdpi")
    public void landscapeTabletFacts() {
        // 1280 by 800 dp reports as a tablet (1), and getDPWidth is 800, the shorter side, as 360
        // was on the phone.
        assertEquals(1, ScreenUtils.isTablet());
        assertEquals(800f, ScreenUtils.getDPWidth(), 0.5f);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, ScreenUtils.getScreenOrientation());
        // After switching to a portrait-shaped configuration, a 90-degree rotation still reports
        // plain portrait, so orientation depends on both the configuration and the rotation.
        RuntimeEnvironment.setQualifiers("w800dp-h1280dp");
        shadowOf(activity.getWindowManager().getDefaultDisplay()).setRotation(Surface.ROTATION_90);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, ScreenUtils.getScreenOrientation());
    }

    @Test
    public void cookiesAreStoredForTheUrl() {
        // The cookie is stored in the shared CookieManager under the given URL.
        ScreenUtils.setCookies("https://poker.test", "session=s1");
        assertTrue(CookieManager.getInstance().getCookie("https://poker.test").contains("session=s1"));
    }

    @Test
    public void systemInfoDescribesDeviceAndApp() {
        // The device id is ANDROID_ID, and the locale, OS version and model come straight from the
        // platform.
        Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "android-9");
        assertEquals(Locale.getDefault().toString(), SystemInfo.getSystemLocale());
        assertEquals("android-9", SystemInfo.getDeviceId());
        assertEquals(Build.VERSION.RELEASE, SystemInfo.getSystemVersion());
        assertEquals("Android", SystemInfo.getSystemName());
        assertEquals(Build.MODEL, SystemInfo.getDeviceModel());
        assertEquals("com.bralevo", SystemInfo.getAppIdentifier());
        assertEquals("1.0", SystemInfo.getAppVersion());
        // With the package removed, getAppVersion returns "" instead of failing.
        shadowOf(activity.getPackageManager()).removePackage("com.bralevo");
        assertEquals("", SystemInfo.getAppVersion());
    }
}
