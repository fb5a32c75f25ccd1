/*
 * Hosts the Qt app as its single activity. onCreate registers the activity with the platform and
 * SDK helpers, lays a splash image over the content until hideSplashScreen removes it, and handles
 * the launch intent. Lifecycle, back and orientation events, notification taps and OAuth redirects
 * go on to ScreenUtils. The web view's file chooser callback and camera permission request are
 * kept in fields until onActivityResult or onRequestPermissionsResult answers them, and each field
 * is then cleared.
 */
package com.bralevo;

import android.Manifest;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.widget.ImageView;

import com.bralevo.adjust.AdjustServices;
import com.bralevo.analitycs.AppsFlyerHelper;
import com.bralevo.analitycs.FirebaseAnalyticsHelper;
import com.bralevo.batch.BatchPushServices;
import com.bralevo.emarsys.AndroidEmarsys;
import com.bralevo.platform.AndroidNative;
import com.bralevo.platform.ScreenUtils;
import com.bralevo.platform.SystemInfo;
import com.bralevo.salesforce.SalesforceServices;

import org.json.JSONObject;
import org.qtproject.qt.android.bindings.QtActivity;

/**
 * The app's one activity. It hands itself to the platform helpers and integrations, shows the
 * splash until native code hides it, passes lifecycle events, notification taps and OAuth
 * redirects to ScreenUtils, and serves the web view's file chooser and camera requests.
 */
public class PokerActivity extends QtActivity {
    private static final String TAG = "PokerActivity";
    /**
     * These request codes tell this activity's own results apart. onRequestPermissionsResult also
     * matches AndroidNative's storage request code, so the values must differ from it.
     */
    private static final int FILE_CHOOSER_REQUEST_CODE = 0xA1;
    private static final int CAMERA_PERMISSION_REQUEST_CODE = 0xA2;

    private View m_splashView;
    /**
     * Holds the web view's pending chooser callback. It is non-null only while a picker is open
     * and is cleared once a result is delivered.
     */
    private ValueCallback<Uri[]> m_fileChooserCallback;
    /**
     * The gallery entry the camera writes its photo to. It becomes the result when the picker
     * returns no data of its own.
     */
    private Uri m_cameraPhotoUri;
    /**
     * Holds the page's camera request while the system permission answer is pending.
     */
    private PermissionRequest m_cameraPermissionRequest;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Each helper is handed this activity before anything below runs, because handleIntent
        // already calls into ScreenUtils.
        ScreenUtils.setMainActivity(this);
        SystemInfo.setMainActivity(this);
        FirebaseAnalyticsHelper.setMainActivity(this);
        AdjustServices.setMainActivity(this);
        AppsFlyerHelper.setMainActivity(this);
        BatchPushServices.setMainActivity(this);
        AndroidEmarsys.setMainActivity(this);
        SalesforceServices.setMainActivity(this);

        // The splash is added over the activity's content and fills the screen until
        // hideSplashScreen removes it.
        ImageView splash = new ImageView(this);
        splash.setImageResource(R.drawable.splash);
        splash.setScaleType(ImageView.ScaleType.CENTER_CROP);
        addContentView(splash, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        m_splashView = splash;

        // A cold start from a notification tap or an OAuth redirect arrives here. Later intents
        // arrive through onNewIntent.
        handleIntent(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes getIntent return the newest intent rather than the one that first
        // started the activity.
        setIntent(intent);
        handleIntent(intent);
    }

    @Override
    protected void onResume() {
        super.onResume();
        ScreenUtils.getInstance().onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        ScreenUtils.getInstance().onPause();
    }

    @Override
    public void onBackPressed() {
        // Back goes only to ScreenUtils. Because super is not called, the default handling, which
        // would finish the activity, does not run.
        ScreenUtils.getInstance().onBackButton();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        ScreenUtils.getInstance().onOrientation(ScreenUtils.getScreenOrientation());
    }

    public void hideSplashScreen() {
        // runOnUiThread lets callers on any thread use this, while the view removal itself runs on
        // the UI thread. Clearing the field makes a second call do nothing.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (m_splashView != null) {
                    ((ViewGroup) m_splashView.getParent()).removeView(m_splashView);
                    m_splashView = null;
                }
            }
        });
    }

    /**
     * A tap on a push notification carries its id and deep link; a redirect to the OAuth callback
     * URL carries the provider's answer in its query.
     */
    private void handleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        // Only intents carrying this extra are treated as notification taps. A missing deep link
        // is passed on as "".
        String sNotificationID = intent.getStringExtra("sNotificationID");
        if (sNotificationID != null) {
            String sDeepLink = intent.getStringExtra("sDeepLink");
            PokerLog.i(TAG, "notification clicked: " + sNotificationID);
            ScreenUtils.getInstance().handlePushNotificationClicked(sNotificationID, sDeepLink == null ? "" : sDeepLink);
        }

        Uri data = intent.getData();
        String sCallbackURL = ScreenUtils.getOAuthCallbackURL();
        // The isEmpty check matters because every string starts with "". Without it, an unset
        // callback URL would match every data URI.
        if (data != null && !sCallbackURL.isEmpty() && data.toString().startsWith(sCallbackURL)) {
            PokerLog.i(TAG, "OAuth callback received");
            String sError = data.getQueryParameter("error");
            // When an error parameter is present, the raw query and that error go to native code
            // and the success path is skipped.
            if (sError != null) {
                ScreenUtils.getInstance().handleOAuthErrorReceived(data.getQuery(), sError);
                return;
            }
            try {
                JSONObject json = new JSONObject();
                // Each query parameter becomes a JSON string field, so ?code=ab&state=9 gives an
                // object with code "ab" and state "9". A repeated name keeps only its first value,
                // since getQueryParameter returns the first.
                for (String name : data.getQueryParameterNames()) {
                    json.put(name, data.getQueryParameter(name));
                }
                ScreenUtils.getInstance().handleOAuthResponse(json.toString());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Opens a picker for files; with capture enabled the camera is offered beside it, writing its
     * photo to a new gallery entry. The callback receives the result once, or null when cancelled.
     */
    public void processShowFileChooser(ValueCallback<Uri[]> callback, boolean isCaptureEnabled) {
        // An earlier chooser that is still waiting gets null, so its callback is answered before
        // it is replaced.
        if (m_fileChooserCallback != null) {
            m_fileChooserCallback.onReceiveValue(null);
        }
        m_fileChooserCallback = callback;
        // Reset so that a photo URI from an earlier chooser cannot be returned for this one.
        m_cameraPhotoUri = null;

        Intent contentIntent = new Intent(Intent.ACTION_GET_CONTENT);
        contentIntent.addCategory(Intent.CATEGORY_OPENABLE);
        contentIntent.setType("*/*");
        Intent chooser = Intent.createChooser(contentIntent, null);
        if (isCaptureEnabled) {
            // An empty gallery entry is created in advance for the camera to write into.
            m_cameraPhotoUri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new ContentValues());
            Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, m_cameraPhotoUri);
            // EXTRA_INITIAL_INTENTS adds the camera as an extra choice next to the file pickers.
            chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[]{cameraIntent});
        }
        startActivityForResult(chooser, FILE_CHOOSER_REQUEST_CODE);
    }

    /**
     * Asks for the camera permission on behalf of the web page's video capture request.
     */
    public void processCameraPermissionRequest(PermissionRequest request) {
        m_cameraPermissionRequest = request;
        requestPermissions(new String[]{Manifest.permission.CAMERA}, CAMERA_PERMISSION_REQUEST_CODE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results for other request codes are ignored, as are results that arrive after the
        // callback was already answered.
        if (requestCode == FILE_CHOOSER_REQUEST_CODE && m_fileChooserCallback != null) {
            Uri[] result = null;
            if (resultCode == RESULT_OK) {
                // A picked file comes back as the intent's data. When there is none, as after a
                // camera capture to EXTRA_OUTPUT, the prepared photo URI is used. With neither, or
                // on cancel, the callback gets null.
                Uri picked = data == null ? null : data.getData();
                if (picked == null) {
                    picked = m_cameraPhotoUri;
                }
                if (picked != null) {
                    result = new Uri[]{picked};
                }
            }
            m_fileChooserCallback.onReceiveValue(result);
            // Cleared so that a repeated result cannot reach the same callback twice.
            m_fileChooserCallback = null;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only the first result counts, because each request here asks for one permission. An
        // empty array counts as refused.
        boolean bGranted = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
        // AndroidNative makes the storage request. If granted, the share starts; if not, native
        // code is asked to tell the user to enable access.
        if (requestCode == AndroidNative.PERMISSION_SHARE_EXTERNAL_STORAGE_REQUEST_CODE) {
            if (bGranted) {
                AndroidNative.startSocialMediaShare();
            } else {
                AndroidNative.notifyUserToEnableSocialMediaAccessPermission();
            }
        } else if (requestCode == CAMERA_PERMISSION_REQUEST_CODE && m_cameraPermissionRequest != null) {
            if (bGranted) {
                // Granting video capture answers the page's camera request. The field is then
                // cleared, so a later result does nothing.
                m_cameraPermissionRequest.grant(new String[]{PermissionRequest.RESOURCE_VIDEO_CAPTURE});
            } else {
                m_cameraPermissionRequest.deny();
            }
            m_cameraPermissionRequest = null;
        }
    }
}
