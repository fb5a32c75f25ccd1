/*
 * Exercises QtAndroidWebViewController, which builds a WebView for a native view identified by a
 * number (5 here) and forwards page events to native callbacks. ShadowController stands in for the
 * native side: a navigation request counts as handled only for URLs in claimed, and every other
 * callback appends a string to NativeCalls. ShadowPageView adds WebView behaviour that
 * ShadowWebView lacks: a frame that really sizes the view, POST capture, a live handler and the
 * focused link. create() applies configuration keys and then builds the controller. The shadows'
 * static state is reset in setUp so that tests cannot affect one another.
 */
package com.bralevo.qtshare;

import static com.bralevo.TestSupport.config;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.webkit.CookieManager;
import android.webkit.PermissionRequest;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.bralevo.NativeCalls;
import com.bralevo.PokerActivity;
import com.bralevo.PokerActivityTest;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowWebSettings;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {QtAndroidWebViewControllerTest.ShadowController.class, QtAndroidWebViewControllerTest.ShadowPageView.class})
public class QtAndroidWebViewControllerTest {
    /** The native side: claims the URLs in the set and records every callback. */
    @Implements(QtAndroidWebViewController.class)
    public static class ShadowController {
        /**
         * Static because the controller reaches the shadow without any handle from the test; setUp
         * empties it.
         */
        static final Set<String> claimed = new HashSet<>();

        /**
         * Returning true means native code took the URL, and the navigation tests show nothing is
         * then started.
         */
        @Implementation
        protected boolean onNavigationRequest(long id, String url) {
            return claimed.contains(url);
        }

        @Implementation
        protected void cppOnPageStarted(long id, String url) { NativeCalls.add("started " + url); }

        @Implementation
        protected void cppOnPageFinished(long id, String url) { NativeCalls.add("finished " + url); }

        @Implementation
        protected void cppOnReceivedError(long id, int code, String description, String url) { NativeCalls.add("error " + code + " " + description + " " + url); }

        @Implementation
        protected void onJavascriptResultReceived(long id, String value) { NativeCalls.add(id + " js " + value); }

        @Implementation
        protected void onPostMessageReceived(long id, String message) { NativeCalls.add(id + " post " + message); }

        @Implementation
        protected void onNGMPostMessageReceived(long id, String message) { NativeCalls.add(id + " ngm " + message); }

        @Implementation
        protected void onBiometricMessageReceived(long id, String message) { NativeCalls.add(id + " biometric " + message); }

        @Implementation
        protected void onBralevoMessageReceived(long id, String message) { NativeCalls.add(id + " bralevo " + message); }

        /**
         * Unlike the other callbacks, the type is placed before the message.
         */
        @Implementation
        protected void onAnalyticsMessageReceived(long id, String message, String type) { NativeCalls.add(id + " " + type + " " + message); }
    }

    /** The page's engine: a POST, the link under focus, its handler and frame, which ShadowWebView leaves out. */
    @Implements(WebView.class)
    public static class ShadowPageView extends ShadowWebView {
        /**
         * posted is not reset in setUp; the only test that reads it first performs a POST.
         */
        static String posted;
        static String focusedLink;
        @RealObject
        WebView view;

        /**
         * Writes View's private bounds so that layout(...) gives the view a real width and height,
         * which getScreenshot needs; returning true reports a size change.
         */
        @Implementation
        protected boolean setFrame(int left, int top, int right, int bottom) {
            String[] names = {"mLeft", "mTop", "mRight", "mBottom"};
            int[] values = {left, top, right, bottom};
            for (int i = 0; i < names.length; i++) {
                ReflectionHelpers.setField(android.view.View.class, view, names[i], values[i]);
            }
            return true;
        }

        @Implementation
        protected void postUrl(String url, byte[] data) {
            posted = url + " " + new String(data);
        }

        /**
         * Messages sent through the view's handler therefore run when the main looper idles.
         */
        @Implementation
        protected Handler getHandler() {
            return new Handler(android.os.Looper.getMainLooper());
        }

        /**
         * Puts focusedLink, which may be null, under the "url" key, where onCreateWindow looks for
         * a link to open.
         */
        @Implementation
        protected void requestFocusNodeHref(Message message) {
            message.getData().putString("url", focusedLink);
        }
    }

    private PokerActivity activity;

    @Before
    public void setUp() {
        NativeCalls.clear();
        ShadowController.claimed.clear();
        ShadowPageView.focusedLink = null;
        activity = Robolectric.buildActivity(PokerActivity.class).setup().get();
    }

    private QtAndroidWebViewController create(String... settings) {
        // Sets the configuration before construction; the last test shows that calling config with
        // no keys leaves none of the earlier ones in force.
        config(settings);
        return new QtAndroidWebViewController(activity, 5);
    }

    private static ShadowPageView page(QtAndroidWebViewController controller) {
        return Shadow.extract(controller.getWebView());
    }

    private Intent started() {
        // Pops the next started activity, or null when none was started.
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void creationSetsUpTheViewAndUserAgent() {
        // With the edited-agent flag set, "; wv" is removed from the default agent and
        // "@bralevo_android " is put in front. For example, "Mozilla/5.0 (Linux; Android 15; wv)
        // Chrome/120" becomes "@bralevo_android Mozilla/5.0 (Linux; Android 15) Chrome/120".
        ShadowWebSettings.setDefaultUserAgent("Mozilla/5.0 (Linux; Android 15; wv) Chrome/120");
        QtAndroidWebViewController controller = create("appsflyer.Betclic.specific.events=true",
                "android.webview.edited.user.agent=true", "android.webview.google.pay.enabled=true");
        WebSettings settings = controller.getWebView().getSettings();
        assertTrue(settings.getJavaScriptEnabled());
        assertTrue(settings.getDomStorageEnabled());
        assertTrue(settings.supportMultipleWindows());
        assertFalse(settings.getDisplayZoomControls());
        assertEquals("@bralevo_android Mozilla/5.0 (Linux; Android 15) Chrome/120", controller.getUserAgent());
        assertTrue(page(controller).getJavascriptInterface("Android") != null);

        // A custom agent replaces the whole string.
        assertEquals("Custom/1.0", create("android.webview.custom.user.agent=Custom/1.0").getUserAgent());
    }

    // Any URL ending in ".png" counts as a subresource rather than the main frame, which the error
    // test relies on.
    private static WebResourceRequest request(String url) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return !url.endsWith(".png"); }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return true; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        };
    }

    @Test
    public void navigationRulesForBothForms() {
        QtAndroidWebViewController controller = create("mobile.webview.supportedIntents.a=market://",
                "mobile.webview.supportedIntents.b=intent://");
        WebView view = controller.getWebView();
        WebViewClient client = page(controller).getWebViewClient();
        // Every URL goes through both the string and the request overloads, so the two must follow
        // the same rules.
        for (boolean byRequest : new boolean[]{false, true}) {
            java.util.function.Function<String, Boolean> go = url -> byRequest
                    ? client.shouldOverrideUrlLoading(view, request(url)) : client.shouldOverrideUrlLoading(view, url);
            ShadowController.claimed.add("poker://native");
            // A URL claimed by native code returns true and starts nothing.
            assertTrue(go.apply("poker://native"));
            assertNull(started());
            assertTrue(go.apply("market://details?id=x"));
            assertEquals(Uri.parse("market://details?id=x"), started().getData());
            // The intent URI keeps its package but loses the explicit component, and gains the
            // BROWSABLE category.
            assertTrue(go.apply("intent://scan#Intent;scheme=zxing;package=com.scanner;component=com.scanner/.Hidden;end"));
            Intent intent = started();
            assertEquals("com.scanner", intent.getPackage());
            assertNull(intent.getComponent());
            assertTrue(intent.hasCategory(Intent.CATEGORY_BROWSABLE));
            // mailto starts ACTION_SENDTO and tel starts ACTION_DIAL.
            assertTrue(go.apply("mailto:desk@poker.test"));
            assertEquals(Intent.ACTION_SENDTO, started().getAction());
            assertTrue(go.apply("tel:123"));
            assertEquals(Intent.ACTION_DIAL, started().getAction());
            // https returns false so the WebView loads the page itself, and nothing is started.
            assertFalse(go.apply("https://poker.test/"));
            assertNull(started());
            // geo is not listed in supportedIntents, yet it is still handed out as a VIEW intent
            // and returns true.
            assertTrue(go.apply("geo:0,0"));
            assertEquals(Intent.ACTION_VIEW, started().getAction());
        }
    }

    @Test
    public void newWindowsOpenOutsideOrGetANewView() {
        QtAndroidWebViewController controller = create();
        WebView view = controller.getWebView();
        WebChromeClient chrome = page(controller).getWebChromeClient();
        // When the focused link is set, onCreateWindow opens it outside as a VIEW intent and
        // returns true.
        ShadowPageView.focusedLink = "https://poker.test/promo";
        assertTrue(chrome.onCreateWindow(view, false, true, null));
        assertEquals(Uri.parse("https://poker.test/promo"), started().getData());

        ShadowPageView.focusedLink = null;
        // With no focused link, a new WebView is handed back through the transport in the result
        // message, and the handler captures it.
        WebView.WebViewTransport transport = view.new WebViewTransport();
        WebView[] handed = new WebView[1];
        Message result = Message.obtain(new Handler(msg -> (handed[0] = ((WebView.WebViewTransport) msg.obj).getWebView()) != null), 0, transport);
        assertTrue(chrome.onCreateWindow(view, false, true, result));
        // The message is delivered only when the looper idles, so handed stays empty until then.
        org.robolectric.shadows.ShadowLooper.idleMainLooper();
        assertTrue(handed[0] != null && handed[0] != view);
    }

    @Test
    public void loadingReportsStartFinishAndErrors() {
        QtAndroidWebViewController controller = create("appsflyer.Entain.specific.events=true");
        WebView view = controller.getWebView();
        // Empty post data means a plain load; non-empty data goes to postUrl. Each load reports
        // "started" to native code immediately.
        controller.loadUrl("file:///android_asset/a.html", "");
        assertEquals("file:///android_asset/a.html", page(controller).getLastLoadedUrl());
        assertEquals("file:///android_asset/a.html", controller.getUrl());
        controller.loadUrl("file:///android_asset/form.html", "a=1");
        assertEquals("file:///android_asset/form.html a=1", ShadowPageView.posted);
        assertTrue(controller.isLoading());

        WebViewClient client = page(controller).getWebViewClient();
        // Starting a page injects a script that begins with window.messageToNative.
        client.onPageStarted(view, "file:///android_asset/a.html", null);
        assertTrue(page(controller).getLastEvaluatedJavascript().startsWith("window.messageToNative"));
        page(controller).getWebChromeClient().onProgressChanged(view, 60);
        assertEquals(60, controller.getProgress());
        // Once the page has finished and progress reaches 100, isLoading turns false.
        client.onPageFinished(view, "file:///android_asset/a.html");
        page(controller).getWebChromeClient().onProgressChanged(view, 100);
        assertFalse(controller.isLoading());
        // The legacy overload always reports; the request overload reports only main-frame
        // failures, so logo.png is dropped.
        client.onReceivedError(view, -2, "lookup failed", "file:///missing.html");
        WebResourceError refused = new WebResourceError() {
            public int getErrorCode() { return -6; }
            public CharSequence getDescription() { return "refused"; }
        };
        client.onReceivedError(view, request("file:///gone.html"), refused);
        client.onReceivedError(view, request("file:///logo.png"), refused);

        // The three data loads all pass through loadDataWithBaseURL, and each reports "started
        // null".
        controller.loadHTMLData("file:///base/", "<p>1</p>", "text/html", "utf-8");
        assertEquals("<p>1</p>", page(controller).getLastLoadDataWithBaseURL().data);
        controller.loadData("<p>2</p>", "text/html", "utf-8");
        assertEquals("<p>2</p>", page(controller).getLastLoadDataWithBaseURL().data);
        controller.loadDataWithBaseURL("file:///b/", "<p>3</p>", "text/html", "utf-8", "file:///h/");
        assertEquals("file:///h/", page(controller).getLastLoadDataWithBaseURL().historyUrl);
        assertEquals(java.util.Arrays.asList("started file:///android_asset/a.html", "started file:///android_asset/form.html",
                "started file:///android_asset/a.html", "finished file:///android_asset/a.html", "error -2 lookup failed file:///missing.html",
                "error -6 refused file:///gone.html", "started null", "started null", "started null"),
                NativeCalls.all());
    }

    @Test
    public void historyAndControl() {
        QtAndroidWebViewController controller = create();
        ShadowPageView page = page(controller);
        // Two pushed entries leave the view on the last one, with back possible and forward not.
        page.pushEntryToHistory("file:///a.html");
        page.pushEntryToHistory("file:///b.html");
        assertFalse(controller.canGoForward());
        assertEquals("file:///b.html", controller.getTitle());
        assertTrue(controller.canGoBack());
        // Going back makes forward possible again; each control call below is counted exactly once
        // by the shadow.
        controller.goBack();
        assertTrue(controller.canGoForward());
        controller.goForward();
        controller.reload();
        controller.stopLoading();
        controller.runJavaScript("1+1", 100);
        // The callback's value goes to native code unchanged, so a string result keeps its JSON
        // quotes, as in "5 js \"Lobby\"".
        page.getLastEvaluatedJavascriptCallback().onReceiveValue("2");
        controller.runJavaScript("document.title", 100);
        page.getLastEvaluatedJavascriptCallback().onReceiveValue("\"Lobby\"");
        controller.onPause();
        controller.onResume();
        assertEquals(1, page.getGoBackInvocations());
        assertEquals(1, page.getGoForwardInvocations());
        assertEquals(1, page.getReloadInvocations());
        assertEquals("document.title", page.getLastEvaluatedJavascript());
        assertEquals(java.util.Arrays.asList("5 js 2", "5 js \"Lobby\""), NativeCalls.all());
        assertTrue(page.wasOnPauseCalled() && page.wasOnResumeCalled());
        // An unlaid-out view has no size and gives no screenshot; a 30 by 20 layout gives one 30
        // pixels wide.
        assertNull(controller.getScreenshot());
        controller.getWebView().layout(0, 0, 30, 20);
        Bitmap shot = controller.getScreenshot();
        assertEquals(30, shot.getWidth());
        // Destroying releases the view, after which getWebView is null and getUserAgent falls back
        // to "".
        controller.destroy();
        assertTrue(page.wasDestroyCalled());
        assertNull(controller.getWebView());
        assertEquals("", controller.getUserAgent());
    }

    @Test
    public void javascriptBridgesReachNativeCode() throws Exception {
        QtAndroidWebViewController controller = create();
        // Each pair is a registered bridge name and a method on it. The expected list maps them in
        // order to js, post, ngm, biometric and bralevo reports.
        String[][] calls = {{"AndroidBridge", "receiveValueFromJs"}, {"windowPost", "sendMessage"},
                {"biometricMessage", "handleMessage"}, {"biometricMessage", "sendBiometricMessage"}, {"bralevoHandler", "postBralevoMessage"}};
        for (String[] call : calls) {
            Object bridge = page(controller).getJavascriptInterface(call[0]);
            java.lang.reflect.Method method = bridge.getClass().getMethod(call[1], String.class);
            method.setAccessible(true);
            method.invoke(bridge, "m");
        }
        Object bridge = page(controller).getJavascriptInterface("AndroidBridge");
        java.lang.reflect.Method deposit = bridge.getClass().getMethod("paymentDepositSuccess",
                String.class, boolean.class, String.class, String.class, String.class, String.class);
        deposit.setAccessible(true);
        // The deposit arguments are packed into JSON whose keys follow the argument order.
        deposit.invoke(bridge, "10", true, "card", "ok", "EUR", "t1");
        java.lang.reflect.Method privacy = bridge.getClass().getMethod("accountPrivacyUpdated", boolean.class);
        privacy.setAccessible(true);
        privacy.invoke(bridge, true);
        assertEquals(java.util.Arrays.asList("5 js m", "5 post m", "5 ngm m", "5 biometric m", "5 bralevo m",
                "5 paymentDepositSuccess {\"amount\":\"10\",\"isFirstDeposit\":true,\"method\":\"card\",\"status\":\"ok\",\"currency\":\"EUR\",\"tranId\":\"t1\"}",
                "5 accountPrivacyUpdated {\"bPrivacyAccepted\":true}"), NativeCalls.all());
        controller.loadUrl("https://www.poker.test/", "");
        NativeCalls.clear();
        for (String url : new String[]{"https://evil.test/", "https://cash.poker.test/"}) {
            page(controller).getWebViewClient().onPageStarted(controller.getWebView(), url, null);
            privacy.invoke(bridge, false);
        }
        assertEquals("[started https://evil.test/, 5 accountPrivacyUpdated {\"bPrivacyAccepted\":false}]", NativeCalls.all().toString());
    }

    // Renames the manifest's requested fine-location entry in place, so that the app declares or
    // stops declaring the permission without being rebuilt.
    private void holdLocation(boolean held) {
        String[] requested = shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo("com.bralevo").requestedPermissions;
        for (int i = 0; i < requested.length; i++) {
            if (requested[i].endsWith("ACCESS_FINE_LOCATION")) {
                requested[i] = held ? Manifest.permission.ACCESS_FINE_LOCATION : "revoked.ACCESS_FINE_LOCATION";
            }
        }
    }

    @Test
    public void pageAsksForFilesCameraLocationAndDownloads() {
        holdLocation(false);
        // This controller is built while location is not declared, and it keeps denying
        // geolocation after the permission is restored below.
        QtAndroidWebViewController controller = create("mobile.android.file.chooser.enable.options=true");
        WebChromeClient chrome = page(controller).getWebChromeClient();
        // With chooser options enabled and an image type accepted, the chooser is started for a
        // result, with camera capture as its first extra intent.
        assertTrue(chrome.onShowFileChooser(controller.getWebView(), uris -> { }, new WebChromeClient.FileChooserParams() {
            public int getMode() { return MODE_OPEN; }
            public String[] getAcceptTypes() { return new String[]{"image/png"}; }
            public boolean isCaptureEnabled() { return false; }
            public CharSequence getTitle() { return null; }
            public String getFilenameHint() { return null; }
            public Intent createIntent() { return null; }
        }));
        Intent chooser = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE,
                ((Intent) chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)[0]).getAction());

        PokerActivityTest.RecordedRequest video = new PokerActivityTest.RecordedRequest();
        // The first request is left unanswered while CAMERA is asked for at runtime; once CAMERA
        // is granted, a repeat request is granted video capture.
        chrome.onPermissionRequest(video);
        assertNull(video.answer);
        assertEquals(Manifest.permission.CAMERA, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        holdLocation(true);
        chrome.onPermissionRequest(video);
        assertEquals("grant " + PermissionRequest.RESOURCE_VIDEO_CAPTURE, video.answer);

        boolean[] allowed = new boolean[2];
        chrome.onGeolocationPermissionsShowPrompt("https://poker.test", (origin, allow, retain) -> allowed[0] = allow);
        // A controller built after location is declared again allows the prompt.
        page(create()).getWebChromeClient().onGeolocationPermissionsShowPrompt("https://poker.test", (origin, allow, retain) -> allowed[1] = allow);
        assertFalse(allowed[0]);
        assertTrue(allowed[1]);

        // A blob: URL queues nothing. The http download is queued into the Downloads directory
        // under the file name taken from the content disposition.
        page(controller).getDownloadListener().onDownloadStart("blob:https://poker.test/1", "UA", "", "application/pdf", 10);
        page(controller).getDownloadListener().onDownloadStart("http://localhost/files/hand.pdf", "UA", "attachment; filename=hand.pdf", "application/pdf", 10);
        ShadowDownloadManager downloads = Shadow.extract(activity.getSystemService(Context.DOWNLOAD_SERVICE));
        assertEquals(1, downloads.getRequestCount());
        DownloadManager.Request queued = downloads.getRequest(0);
        assertTrue(shadowOf(queued).getDestination().toString().contains(Environment.DIRECTORY_DOWNLOADS + "/hand.pdf"));
    }

    @Test
    public void cookiesTabsAndSchemeOwnership() {
        QtAndroidWebViewController controller = create("mobile.validate.app.scheme=bralevo://");
        // Cookies set through the controller land in the shared CookieManager, and clearCookies
        // removes them so the lookup gives null.
        controller.setCookies("https://poker.test", "s=1");
        assertTrue(CookieManager.getInstance().getCookie("https://poker.test").contains("s=1"));
        controller.clearCookies();
        assertNull(CookieManager.getInstance().getCookie("https://poker.test"));

        // An empty URL starts nothing. true starts the tab for a result, and false starts it as a
        // plain activity.
        controller.openPortalCustomTab("", true);
        assertNull(started());
        controller.openPortalCustomTab("https://poker.test/portal", true);
        assertEquals(Uri.parse("https://poker.test/portal"), shadowOf(activity).getNextStartedActivityForResult().intent.getData());
        controller.openPortalCustomTab("https://poker.test/other", false);
        assertEquals(Uri.parse("https://poker.test/other"), started().getData());

        // This holds only while this app alone resolves the configured scheme; a second resolver
        // makes it false.
        assertTrue(controller.validateOnlyOneAppHandlesScheme());
        ResolveInfo other = new ResolveInfo();
        other.activityInfo = new android.content.pm.ActivityInfo();
        other.activityInfo.packageName = "com.other";
        other.activityInfo.name = "Other";
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("bralevo://")), other);
        assertFalse(controller.validateOnlyOneAppHandlesScheme());
        // Once the configuration is emptied, no scheme is checked and the result is true again.
        config();
        assertTrue(controller.validateOnlyOneAppHandlesScheme());
    }
}
