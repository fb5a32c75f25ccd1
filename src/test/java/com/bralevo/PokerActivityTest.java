/*
 * Drives PokerActivity's file chooser and camera permission handling the way a web view would. The
 * tests read the intents it starts through Robolectric's ShadowActivity and feed results back.
 * Every callback value is recorded, so each test can check both what was delivered and how many
 * times.
 */
package com.bralevo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.MediaStore;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PokerActivityTest {
    private final List<Uri[]> results = new ArrayList<>();
    /**
     * Every value passed to the callback is appended, null included, so results.size() counts
     * deliveries.
     */
    private final ValueCallback<Uri[]> callback = results::add;

    private PokerActivity start() {
        return Robolectric.buildActivity(PokerActivity.class).setup().get();
    }

    @Test
    public void fileChooserHandsThePickedFileOnce() {
        PokerActivity activity = start();
        activity.processShowFileChooser(callback, false);
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_CHOOSER, started.intent.getAction());
        Intent picker = started.intent.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_GET_CONTENT, picker.getAction());
        // Without capture, no camera intent is added to the chooser.
        assertNull(started.intent.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS));

        Uri picked = Uri.parse("content://files/7");
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, new Intent().setData(picked));
        // The second result arrives after the callback was cleared and must be ignored, leaving
        // one delivery.
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, new Intent().setData(picked));
        assertEquals(1, results.size());
        assertArrayEquals(new Uri[]{picked}, results.get(0));
    }

    @Test
    public void fileChooserWithCaptureOffersTheCameraAndHandsThePhoto() {
        PokerActivity activity = start();
        activity.processShowFileChooser(callback, true);
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        // The camera is the first and only initial intent. Its EXTRA_OUTPUT is the gallery entry
        // the activity created.
        Intent camera = (Intent) started.intent.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)[0];
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        Uri photo = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);

        // Null data models a camera capture, which returns nothing itself, so the activity falls
        // back to the photo URI.
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, null);
        assertArrayEquals(new Uri[]{photo}, results.get(0));
    }

    @Test
    public void cancelledChooserHandsNull() {
        PokerActivity activity = start();
        activity.processShowFileChooser(callback, true);
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        // A cancel delivers null exactly once, even though a photo URI was prepared.
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_CANCELED, null);
        assertEquals(1, results.size());
        assertNull(results.get(0));
    }

    /** A web page's camera request that records how it was answered. */
    public static class RecordedRequest extends PermissionRequest {
        public String answer;

        @Override
        public Uri getOrigin() {
            return Uri.parse("https://page.test/");
        }

        @Override
        public String[] getResources() {
            return new String[]{PermissionRequest.RESOURCE_VIDEO_CAPTURE};
        }

        @Override
        public void grant(String[] resources) {
            answer = "grant " + String.join(",", resources);
        }

        @Override
        public void deny() {
            answer = "deny";
        }
    }

    /**
     * Replays the system's answer using the request code and permissions the activity actually
     * asked for, with a single grant result.
     */
    private RecordedRequest askCamera(int result) {
        PokerActivity activity = start();
        RecordedRequest request = new RecordedRequest();
        activity.processCameraPermissionRequest(request);
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        assertArrayEquals(new String[]{Manifest.permission.CAMERA}, asked.requestedPermissions);
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{result});
        return request;
    }

    @Test
    public void cameraPermissionGrantedGrantsVideoCapture() {
        assertEquals("grant " + PermissionRequest.RESOURCE_VIDEO_CAPTURE, askCamera(PackageManager.PERMISSION_GRANTED).answer);
    }

    @Test
    public void cameraPermissionRefusedDeniesTheRequest() {
        assertEquals("deny", askCamera(PackageManager.PERMISSION_DENIED).answer);
        // The permission flow never touches the file chooser callback.
        assertTrue(results.isEmpty());
    }
}
