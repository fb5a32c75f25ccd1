/*
 * Exercises the AndroidNative and AndroidDowntimeManagerNative platform calls against a
 * Robolectric PokerActivity. Outcomes are checked in two places: through Robolectric shadows
 * (vibrator, started intents, content resolver, connectivity), and through NativeCalls, the string
 * log that the shadowed native side appends to. setUp clears NativeCalls both before and after
 * building the activity, so callbacks made during launch never reach a test's assertions. It also
 * resets the static share URL, so a share left pending by one test cannot be resent by another
 * test's permission result.
 */
package com.bralevo.platform;

import static com.bralevo.TestSupport.await;
import static com.bralevo.TestSupport.idle;
import static com.bralevo.TestSupport.logged;
import static com.bralevo.TestSupport.setStatic;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.os.Build;
import android.os.Vibrator;
import android.provider.MediaStore;
import android.provider.Settings;

import com.bralevo.NativeCalls;
import com.bralevo.PokerActivity;
import com.bralevo.ShadowAndroidNative;
import com.bralevo.ShadowScreenUtils;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowSystemProperties;
import org.robolectric.util.ReflectionHelpers;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.UUID;

import javax.imageio.ImageIO;

/** The platform calls native code makes through AndroidNative and AndroidDowntimeManagerNative. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowAndroidNative.class, ShadowScreenUtils.class})
public class AndroidNativeTest {
    // Gives each test its own directory, deleted afterwards; the sharing tests write to it or
    // point at a missing file in it.
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private PokerActivity activity;
    private AndroidNative androidNative;

    @Before
    public void setUp() {
        NativeCalls.clear();
        // m_sShareURL is static and outlives the activity, so it has to be reset explicitly,
        // through reflection, before every test.
        setStatic(AndroidNative.class, "m_sShareURL", null);
        activity = Robolectric.buildActivity(PokerActivity.class).setup().get();
        androidNative = new AndroidNative(activity);
        // Runs main-looper work queued by activity startup; the clear that follows drops whatever
        // native calls that work made.
        idle();
        NativeCalls.clear();
    }

    @Test
    public void vibratesHalfASecondOnlyWithAVibrator() {
        // Without a vibrator the call only logs "No vibrator" and nothing vibrates; with one, it
        // vibrates for 500 ms.
        Vibrator vibrator = (Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE);
        shadowOf(vibrator).setHasVibrator(false);
        androidNative.StartVibration();
        assertFalse(shadowOf(vibrator).isVibrating());
        assertTrue(logged("===== Android Vibration", "No vibrator"));

        shadowOf(vibrator).setHasVibrator(true);
        androidNative.StartVibration();
        assertTrue(shadowOf(vibrator).isVibrating());
        assertEquals(500, shadowOf(vibrator).getMilliseconds());
    }

    @Test
    public void deviceIdentifiers() {
        // The serial comes from gsm.sn1 when that is non-empty, otherwise from ro.serialno; here
        // gsm.sn1 is "" and ro.serialno is "SN-2", giving "SN-2".
        ShadowSystemProperties.override("gsm.sn1", "");
        ShadowSystemProperties.override("ro.serialno", "SN-2");
        assertEquals("SN-2", androidNative.getSerialNumber());
        ShadowSystemProperties.override("gsm.sn1", "SN-1");
        assertEquals("SN-1", androidNative.getSerialNumber());
        // When both properties and Build.SERIAL are empty, the result is null rather than "".
        ShadowSystemProperties.override("gsm.sn1", "");
        ShadowSystemProperties.override("ro.serialno", "");
        ReflectionHelpers.setStaticField(Build.class, "SERIAL", "");
        assertNull(androidNative.getSerialNumber());

        // The value round-trips through UUID.fromString unchanged, so it is a canonical UUID
        // string; a second call differs, so it is generated fresh each time.
        String uuid = androidNative.getUUIDNumber();
        assertEquals(uuid, UUID.fromString(uuid).toString());
        assertNotEquals(uuid, androidNative.getUUIDNumber());

        // A missing ANDROID_ID comes back as "", not null.
        Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, null);
        assertEquals("", androidNative.getAndroidID());
        Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "android-1");
        assertEquals("android-1", androidNative.getAndroidID());
    }

    @Test
    public void sharedImageIsSavedToTheGalleryAndOffered() throws Exception {
        File png = folder.newFile("share.png");
        // Writes a real 4x4 PNG so the image can be decoded; the share runs asynchronously, hence
        // the await for a queued activity start.
        ImageIO.write(new BufferedImage(4, 4, BufferedImage.TYPE_INT_RGB), "png", png);
        androidNative.ShareSocialMediaImage(png.toURI().toString());
        await(() -> shadowOf(activity).peekNextStartedActivity() != null);

        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("image/*", share.getType());
        Uri saved = share.getParcelableExtra(Intent.EXTRA_STREAM);
        assertTrue(saved.toString().startsWith(MediaStore.Images.Media.EXTERNAL_CONTENT_URI + "/"));
        ShadowContentResolver.InsertStatement insert = shadowOf(activity.getContentResolver()).getInsertStatements().get(0);
        assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, insert.getUri());
        // The inserted row is typed image/jpeg even though the source file is a PNG.
        assertEquals("image/jpeg", insert.getContentValues().getAsString(MediaStore.Images.Media.MIME_TYPE));

        // Once a share has gone through, nothing is pending, so a later startSocialMediaShare
        // makes no native call.
        AndroidNative.startSocialMediaShare();
        assertTrue(NativeCalls.all().isEmpty());
    }

    @Test
    public void unfinishedShareIsSentAgainOnceStorageIsAllowed() throws Exception {
        // The file does not exist, so the share fails and logs an exception, but the URL is kept
        // for a later retry.
        String url = new File(folder.getRoot(), "missing.png").toURI().toString();
        androidNative.ShareSocialMediaImage(url);
        await(() -> logged("===== AndroidNative social media", "Exception"));
        int code = AndroidNative.PERMISSION_SHARE_EXTERNAL_STORAGE_REQUEST_CODE;
        // Granting the storage request code resends "enableWrite <url>"; denying it sends
        // "notifyEnablePermission". The expected list follows the order of the two results.
        activity.onRequestPermissionsResult(code, new String[]{"storage"}, new int[]{PackageManager.PERMISSION_GRANTED});
        activity.onRequestPermissionsResult(code, new String[]{"storage"}, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals(java.util.Arrays.asList("enableWrite " + url, "notifyEnablePermission"), NativeCalls.all());
    }

    @Test
    public void appSettingsOpenForThisPackage() {
        // Opens this package's application-details screen as a "package:" URI, logging under the
        // LocationHelper tag.
        androidNative.GoToAppSettings();
        assertTrue(logged("LocationHelper", "goToAppSettings"));
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals(Uri.parse("package:com.bralevo"), settings.getData());
    }

    @Test
    public void oauthRoundTrip() {
        // Neither an empty nor a null URL starts anything; the single assertNull covers both
        // calls.
        androidNative.openOAuthCustomTab("");
        androidNative.openOAuthCustomTab(null);
        assertNull(shadowOf(activity).getNextStartedActivity());
        androidNative.openOAuthCustomTab("https://login.test/authorize");
        Intent tab = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, tab.getAction());
        assertEquals(Uri.parse("https://login.test/authorize"), tab.getData());

        // With the static callback URL cleared, the getter reports "" instead of null.
        setStatic(ScreenUtils.class, "m_sOAuthCallbackURL", null);
        assertEquals("", ScreenUtils.getOAuthCallbackURL());
        ScreenUtils.setOAuthCallbackURL("bralevo://oauth");
        // The redirect must resolve to PokerActivity itself, or the launches below would never
        // reach its intent handling.
        Intent redirect = new Intent(Intent.ACTION_VIEW, Uri.parse("bralevo://oauth?code=abc&state=s1"));
        assertEquals(PokerActivity.class.getName(),
                activity.getPackageManager().resolveActivity(redirect, 0).activityInfo.name);
        // Each launch builds a new activity with a redirect as its intent. A code becomes an
        // "oauth" call carrying the query as JSON; an error becomes "oauthError" with the raw
        // query and the error value; a host other than the callback's is ignored, so "zzz" never
        // appears.
        Robolectric.buildActivity(PokerActivity.class, redirect).setup();
        Robolectric.buildActivity(PokerActivity.class, new Intent(Intent.ACTION_VIEW,
                Uri.parse("bralevo://oauth?error=access_denied&state=s2"))).setup();
        Robolectric.buildActivity(PokerActivity.class, new Intent(Intent.ACTION_VIEW,
                Uri.parse("bralevo://other?code=zzz"))).setup();
        assertTrue(NativeCalls.all().contains("oauth {\"code\":\"abc\",\"state\":\"s1\"}"));
        assertTrue(NativeCalls.all().contains("oauthError error=access_denied&state=s2 access_denied"));
        assertFalse(NativeCalls.all().toString().contains("zzz"));
    }

    @Test
    public void internetFollowsTheActiveNetwork() {
        // An active network with the INTERNET capability reads as connected. Deactivating the
        // default network and clearing its info then reads as not connected.
        ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), capabilities);
        AndroidDowntimeManagerNative downtime = new AndroidDowntimeManagerNative(activity);
        assertTrue(downtime.getConnectedToInternet());

        shadowOf(cm).setDefaultNetworkActive(false);
        shadowOf(cm).setActiveNetworkInfo(null);
        assertFalse(downtime.getConnectedToInternet());
    }
}
