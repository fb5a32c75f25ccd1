/*
 * Wraps one Android WebView for native C++ code, which is identified by m_id and receives every
 * page event, navigation decision and JavaScript bridge message through the native methods
 * declared at the end. The constructor builds and configures the view on the UI thread and blocks
 * until that is done. Every public method that touches the view posts its work to the UI thread,
 * and the getters wait on a semaphore for a bounded time, returning a default on timeout. Loading
 * progress lives in three volatile fields: the load methods reset them on the caller's thread and
 * the two client classes update them on the UI thread. Finish is reported only once the
 * page-finished state and 100% progress have both been seen, whichever arrives second.
 */
package com.bralevo.qtshare;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Message;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.DownloadListener;
import android.webkit.GeolocationPermissions;
import android.webkit.JavascriptInterface;
import android.webkit.PermissionRequest;
import android.webkit.URLUtil;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.browser.customtabs.CustomTabsIntent;
import androidx.core.content.ContextCompat;
import androidx.webkit.WebSettingsCompat;
import androidx.webkit.WebViewFeature;

import com.bralevo.PokerActivity;
import com.bralevo.PokerLog;
import com.bralevo.xmlParser.JavaXMLNode;
import com.bralevo.xmlParser.JavaXMLParser;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

public class QtAndroidWebViewController {

    private static final String TAG = "QtAndroidWebViewController";
    private WebView m_webView = null;
    /**
     * Loading states. INIT follows a main-frame error, STARTED is set when the app itself starts a
     * load, LOADING is set by the first onPageStarted of that load, and FINISHED is set by
     * onPageFinished. isLoading treats both STARTED and LOADING as busy.
     */
    private final int INIT_STATE = 0;
    private final int STARTED_STATE = 1;
    private final int LOADING_STATE = 2;
    private final int FINISHED_STATE = 3;
    /**
     * Passed to startActivityForResult in openPortalCustomTab so the activity's result handler can
     * recognise the returning custom tab.
     */
    private final int CUSTOM_TAB_INTENT_REQUEST_CODE = 150;
    /**
     * Written both from the caller's thread (load methods) and from UI-thread callbacks, and read
     * by getProgress and isLoading from any thread, so it is volatile.
     */
    private volatile int m_loadingState = INIT_STATE;
    /**
     * Last value from onProgressChanged, 0 to 100. It is reset to 0 by every new load and every
     * reported main-frame error.
     */
    private volatile int m_progress = 0;
    /**
     * Counts onPageStarted calls since the last reset, so that only the first one of a load
     * notifies native code. Redirects raise it further without a new notification.
     */
    private volatile int m_frameCount = 0;
    /**
     * Computed once in the constructor and used both for the geolocation setting and to answer
     * geolocation prompts. A permission granted or revoked later is not picked up.
     */
    private boolean m_hasLocationPermission;
    /**
     * These four are looked up by reflection in the constructor and stay null if the lookup
     * throws. onPause, onResume and runJavaScript then return early instead of calling them.
     */
    private Method m_webViewOnResume = null;
    private Method m_webViewOnPause = null;
    private Method m_webSettingsSetDisplayZoomControls = null;
    private Method m_webViewEvaluateJavascript = null;

    /**
     * Milliseconds that the blocking getters wait for the UI thread before returning their default
     * value.
     */
    private final long BLOCKING_TIMEOUT = 250;
    // The host of the page shown and of the site the app loaded: the bridges answer that site's
    // pages (and the app's own file and data pages), not a third-party page that a link leads to.
    private volatile String m_sPageHost = null;
    /**
     * Set by loadUrl, loadHTMLData and loadDataWithBaseURL. loadData leaves it unchanged, so the
     * previous site stays the accepted one for the bridges.
     */
    private volatile String m_sLoadedHost = null;
    /**
     * Passed as the first argument of every native callback so the native side can route the event
     * to its own object.
     */
    private final long m_id;
    private final Activity m_activity;

    private boolean isLoadedSite() {
        String site = m_sLoadedHost == null ? "" : m_sLoadedHost.replaceFirst("^www\\.", "");
        return m_sPageHost == null || m_sPageHost.equals(site) || m_sPageHost.endsWith("." + site);
    }

    /**
     * Used with STARTED when a new load begins and with INIT on a reported error. Clearing the
     * frame count makes the next onPageStarted count as the first one again.
     */
    private void resetLoadingState(int state) {
        m_progress = 0;
        m_frameCount = 0;
        m_loadingState = state;
    }

    /**
     * Sends navigations to native code or to other apps, and turns page start, finish and error
     * events into native callbacks and loading-state changes.
     */
    private class QtAndroidWebViewClient extends WebViewClient {

        /**
         * Overload with a plain URL string; its body matches the WebResourceRequest overload
         * below, so a change to one needs the same change in the other. Returning true stops the
         * WebView from loading the URL itself.
         */
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // URLs containing "htcmd:login" are kept out of the log; every other URL is logged.
            if (!url.contains("htcmd:login")) {
                PokerLog.i("=== QtAndroidWebViewController url is: ", url);
            }

            // Native code decides first. If it returns true, the navigation is consumed and
            // nothing else below runs.
            if (onNavigationRequest(m_id, url)) {
                return true;
            }

            try {
                // handle external links and supported application intents
                boolean bHandleExternally = false;
                // Configured scheme prefixes. Null or empty entries are skipped, and the first
                // prefix the URL starts with sends it to another app.
                ArrayList<JavaXMLNode> wNodeList = JavaXMLParser.getInstance().GetXMLValueAsList("mobile.webview.supportedIntents");
                for (int i = 0; i < wNodeList.size(); i++) {
                    String scheme = wNodeList.get(i).m_sValue;
                    if (scheme != null && !scheme.isEmpty() && url.startsWith(scheme)){
                        bHandleExternally = true;
                        if (url.startsWith("intent://")) {
                            Intent intent;
                            try {
                                intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
                                intent.addCategory(Intent.CATEGORY_BROWSABLE);
                                intent.setComponent(null);
                                intent.setSelector(null);
                                // A failure to start, for example when no app can handle the
                                // intent, is swallowed. The method still returns true, so the
                                // WebView does not try to load the URL either.
                                view.getContext().startActivity(intent);
                            } catch (Exception ex) {
                                //not found, do nothing
                            }
                        } else {

                            try {
                                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                                view.getContext().startActivity(intent);
                            } catch (Exception ex) {
                                //not found, do nothing
                            }
                        }
                        // Only the first matching prefix is used.
                        break;
                    }
                }

                if (bHandleExternally)
                    return true;

                // mailto opens a compose screen, tel opens the dialer with the number filled in,
                // http and https load in place, and any other scheme goes to ACTION_VIEW. If one
                // of these starts throws, the outer catch falls through to returning false, so the
                // WebView tries the URL itself.
                if (url.startsWith("mailto:")) {
                    Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse(url));
                    view.getContext().startActivity(intent);
                    return true;
                } else if (url.startsWith("tel:")) {
                    Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(url));
                    view.getContext().startActivity(intent);
                    return true;
                } else if (url.startsWith("https://") || url.startsWith("http://")) {
                    // Returning false lets the WebView load web URLs normally.
                    return false;
                } else {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    view.getContext().startActivity(intent);
                    return true;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            // Reached only when something in the try block threw.
            return false;
        }

        /**
         * Request-based overload used on newer platform levels. It takes the URL from the request
         * and then follows exactly the same steps as the string overload above.
         */
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            String url = request.getUrl().toString();
            if (!url.contains("htcmd:login")) {
                PokerLog.i("=== QtAndroidWebViewController url is: ", url);
            }

            if (onNavigationRequest(m_id, url)) {
                return true;
            }

            try {
                // handle external links and supported application intents
                boolean bHandleExternally = false;
                ArrayList<JavaXMLNode> wNodeList = JavaXMLParser.getInstance().GetXMLValueAsList("mobile.webview.supportedIntents");
                for (int i = 0; i < wNodeList.size(); i++) {
                    String scheme = wNodeList.get(i).m_sValue;
                    if (scheme != null && !scheme.isEmpty() && url.startsWith(scheme)){
                        bHandleExternally = true;
                        if (url.startsWith("intent://")) {
                            Intent intent;
                            try {
                                intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
                                intent.addCategory(Intent.CATEGORY_BROWSABLE);
                                intent.setComponent(null);
                                intent.setSelector(null);
                                view.getContext().startActivity(intent);
                            } catch (Exception ex) {
                                //not found, do nothing
                            }
                        } else {

                            try {
                                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                                view.getContext().startActivity(intent);
                            } catch (Exception ex) {
                                //not found, do nothing
                            }
                        }
                        break;
                    }
                }

                if (bHandleExternally)
                    return true;
                
                if (url.startsWith("mailto:")) {
                    Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse(url));
                    view.getContext().startActivity(intent);
                    return true;
                } else if (url.startsWith("tel:")) {
                    Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(url));
                    view.getContext().startActivity(intent);
                    return true;
                } else if (url.startsWith("https://") || url.startsWith("http://")) {
                    return false;
                } else {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    view.getContext().startActivity(intent);
                    return true;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            
            return false;
        }

        /**
         * data:text/html resources skip the native check. Every other resource URL is offered to
         * onNavigationRequest, and super is called only when native code does not claim it. This
         * callback is a notification, so skipping super does not itself stop the WebView from
         * loading the resource.
         */
        @Override
        public void onLoadResource(WebView view, String url) {
            if (url.startsWith("data:text/html")) {
                PokerLog.i("=== QtAndroidWebViewController onLoadResource super url is: ", url);
                super.onLoadResource(view, url);
                return;
            }

            if (!onNavigationRequest(m_id, url)) {
                PokerLog.i("=== QtAndroidWebViewController onLoadResource super url is: ", url);
                super.onLoadResource(view, url);
                return;
            }

            PokerLog.i("=== QtAndroidWebViewController onLoadResource navigation request url is: ", url);
        }

        /**
         * Marks the page finished, but reports to native code only if progress has already reached
         * 100. Otherwise onProgressChanged reports once it does. Example: progress 80 here returns
         * early, and a later onProgressChanged(100) sees FINISHED and reports. If progress 100
         * arrives first while the state is LOADING, that callback returns early and this one
         * reports.
         */
        @Override
        public void onPageFinished(WebView view, String url) {
            PokerLog.v("=== Android onPageFinished: ", url);
            super.onPageFinished(view, url);
            m_loadingState = FINISHED_STATE;
            if (m_progress != 100) {
                 return;
            }
            // Clearing the frame count lets the next onPageStarted count as the start of a new
            // load.
            m_frameCount = 0;
            cppOnPageFinished(m_id, url);
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            PokerLog.v("=== Android onPageStarted: ", url);
            super.onPageStarted(view, url, favicon);
            // Kept for isLoadedSite, so the bridges judge calls by the host of the page now being
            // shown.
            m_sPageHost = Uri.parse(url).getHost();
            m_frameCount = m_frameCount + 1;
            // Only the first start after a reset notifies native code and moves the state to
            // LOADING. Example: after loadUrl resets the count to 0, a redirect A to B fires this
            // twice; count 1 notifies and count 2 does not. loadUrl has already sent its own start
            // notification before this one.
            if (m_frameCount == 1) {
                m_loadingState = LOADING_STATE;
                cppOnPageStarted(m_id, url);
            }
            // When the config flag is set, this defines window.messageToNative on every page
            // start. The function JSON-stringifies its argument and passes it to the bridge
            // registered as bralevoHandler, whose postBralevoMessage forwards it to native code.
            // The script runs through the reflected evaluateJavascript, its result is only logged,
            // and any exception is caught and printed.
            try {
                // expose window.messageToNative to the page, forwarding to the bralevoHandler bridge
                if (JavaXMLParser.getInstance().GetXMLValueAsBool("appsflyer.Entain.specific.events")) {
                    m_webViewEvaluateJavascript.invoke(view, "window.messageToNative = function(message) { window.bralevoHandler.postBralevoMessage(JSON.stringify(message))}",
                            new ValueCallback<String>() {
                                @Override
                                public void onReceiveValue(String s) {
                                    PokerLog.i("===== Android WebView onReceiveValue: ", s);
                                }
                            });
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        /**
         * Older error callback, which gives no main-frame flag, so every error it receives resets
         * the state to INIT and is reported to native code.
         */
        @SuppressWarnings("deprecation")
        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            PokerLog.v("=== Android onReceivedError: ", description);
            super.onReceivedError(view, errorCode, description, failingUrl);
            resetLoadingState(INIT_STATE);
            cppOnReceivedError(m_id, errorCode, description, failingUrl);
        }

        /**
         * On the request-based callback, errors for subresources such as images or scripts are
         * only logged. Main-frame errors reset the loading state and are reported with the request
         * URL.
         */
        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            String description = error.getDescription().toString();
            PokerLog.v("=== Android onReceivedError: ", description);
            if (!request.isForMainFrame()) {
                return;
            }
            resetLoadingState(INIT_STATE);
            cppOnReceivedError(m_id, error.getErrorCode(), description, request.getUrl().toString());
        }
    }

    // custom webview chrome client
    private class QtAndroidWebChromeClient extends WebChromeClient {

        @Override
        public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
            PokerLog.i("=== QtAndroidWebViewController", "onShowFileChooser");
            try {
                boolean isCaptureEnabled = false;
                if (fileChooserParams != null) {
                    isCaptureEnabled = fileChooserParams.isCaptureEnabled();
                    PokerLog.i("=== QtAndroidWebViewController file chooser captured enabled", isCaptureEnabled ? "true" : "false");

                    if (JavaXMLParser.getInstance().GetXMLValueAsBool("mobile.android.file.chooser.enable.options")) {
                        String[] types = fileChooserParams.getAcceptTypes();
                        boolean shouldShowImageOptions = false;
                        // The loop stops at the first accept type containing "image"; the later
                        // ones are not logged.
                        for (String type : types) {
                            PokerLog.i("=== QtAndroidWebViewController file chooser accept type", type);
                            if (type.contains("image")) {
                                shouldShowImageOptions = true;
                                break;
                            }
                        }

                        PokerLog.i("=== QtAndroidWebViewController file chooser accept type contain image", shouldShowImageOptions ? "true" : "false");
                        isCaptureEnabled = fileChooserParams.isCaptureEnabled() || shouldShowImageOptions;
                    }
                }
                ((PokerActivity) m_activity).processShowFileChooser(filePathCallback, isCaptureEnabled);
                // Reached only when the cast and the call above succeed.
                return true;
            } catch (Exception e) {
                e.printStackTrace();
            }

            return super.onShowFileChooser(webView, filePathCallback, fileChooserParams);
        }

        /**
         * Acts only on video-capture requests. If the app already holds the CAMERA permission,
         * only that resource is granted; otherwise the request is handed to PokerActivity to ask
         * the user. Other resources in the request are not acted on here.
         */
        @TargetApi(Build.VERSION_CODES.LOLLIPOP)
        @Override
        public void onPermissionRequest(PermissionRequest request) {
            PokerLog.i("=== QtAndroidWebViewController", "onPermissionRequest");
            try {
                String[] resources = request.getResources();
                for (String resource : resources) {
                    if (resource.equals(PermissionRequest.RESOURCE_VIDEO_CAPTURE)) {
                        PokerLog.i("=== QtAndroidWebViewController", "onPermissionRequest: Video capture");
                        if (ContextCompat.checkSelfPermission(m_activity, Manifest.permission.CAMERA)
                                == PackageManager.PERMISSION_GRANTED) {
                            PokerLog.i("=== QtAndroidWebViewController", "onPermissionRequest: has camera permissions");
                            request.grant(new String[]{PermissionRequest.RESOURCE_VIDEO_CAPTURE});
                        } else {
                            PokerLog.i("=== QtAndroidWebViewController", "onPermissionRequest: request camera permissions");
                            ((PokerActivity) m_activity).processCameraPermissionRequest(request);
                        }
                    }
                }
            } catch (Exception e){
                e.printStackTrace();
            }
        }

        /**
         * Records every progress value. Finish is reported from here only after onPageFinished has
         * set FINISHED and progress is exactly 100, which covers the order in which progress
         * completes after the page-finished event.
         */
        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            super.onProgressChanged(view, newProgress);
            m_progress = newProgress;
            if (m_loadingState != FINISHED_STATE) {
                return;
            }
            if (m_progress != 100) {
                return;
            }

            m_frameCount = 0;
            PokerLog.v("=== Android onProgressChanged: ", "onPageFinished");
            // This callback carries no URL, so the view's current URL is reported.
            cppOnPageFinished(m_id, view.getUrl());
        }

        /**
         * Both of these only pass through to the default behaviour.
         */
        @Override
        public void onReceivedIcon(WebView view, Bitmap icon) {
            super.onReceivedIcon(view, icon);
        }

        @Override
        public void onReceivedTitle(WebView view, String title) {
            super.onReceivedTitle(view, title);
        }

        /**
         * The retain argument is false, so the answer is not remembered and the prompt comes back
         * on later requests from the same origin.
         */
        @Override
        public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
            // grant only if the app itself holds the location permission
            callback.invoke(origin, m_hasLocationPermission, false);
        }

        /**
         * Handles new-window requests. It first asks the WebView for the href of the focused link.
         * A found URL goes to native code first, then to another app through ACTION_VIEW, and no
         * window is created. With no URL, for example a script-opened window, a child WebView is
         * created inside this one and handed back through the transport in resultMsg.
         */
        @Override
        public boolean onCreateWindow(WebView view, boolean dialog, boolean useGesture, Message resultMsg) {
            try{
                if (view == null || view.getHandler() == null)
                    return super.onCreateWindow(view, dialog, useGesture, resultMsg);

                // The message obtained here only collects the link data; it is not the resultMsg
                // the WebView is waiting for.
                Message msg = view.getHandler().obtainMessage();
                if (msg != null) {
                    view.requestFocusNodeHref(msg);

                    // The code reads the "url" entry right after the request; null or empty means
                    // no link URL was found and the child-window path is taken.
                    String url = msg.getData().getString("url");

                    if (url != null && !url.isEmpty()) {
                        PokerLog.i("=== QtAndroidWebViewController onCreateWindow url is: ", url);
                        if (onNavigationRequest(m_id, url)) {
                            PokerLog.i("=== QtAndroidWebViewController onCreateWindow navigation request url is: ", url);
                            return true;
                        }

                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                        view.getContext().startActivity(intent);
                        PokerLog.i("=== QtAndroidWebViewController onCreateWindow action view url is: ", url);
                        return true;
                    }

                    if (resultMsg != null) {
                        try {
                            PokerLog.i("=== QtAndroidWebViewController onCreateWindow", "resultMsg 1");
                            WebView NewWebview = new WebView(m_activity);
                            PokerLog.i("=== QtAndroidWebViewController onCreateWindow", "resultMsg 2");
                            view.addView(NewWebview);
                            // resultMsg.obj carries the transport that receives the new view.
                            // Sending the message after setWebView completes the request so the
                            // page's new window loads into it.
                            WebView.WebViewTransport transport = (WebView.WebViewTransport) resultMsg.obj;
                            if (transport == null) {
                                return super.onCreateWindow(view, dialog, useGesture, resultMsg);
                            }

                            PokerLog.i("=== QtAndroidWebViewController onCreateWindow", "resultMsg 3");
                            transport.setWebView(NewWebview);
                            resultMsg.sendToTarget();
                            return true;
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return super.onCreateWindow(view, dialog, useGesture, resultMsg);
        }
    }

    /**
     * Blocks the caller until the view exists and is fully configured on the UI thread, so every
     * other method can assume m_webView was set. When called on the UI thread, runOnUiThread runs
     * the runnable at once, so the acquire returns immediately.
     */
    public QtAndroidWebViewController(final Activity activity, long id) {
        m_activity = activity;
        m_id = id;

        Semaphore sem = new Semaphore(0);

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                m_webView = new WebView(activity);
                m_webView.setBackgroundColor(Color.TRANSPARENT);
                m_webView.setInitialScale(1);
                m_hasLocationPermission = hasLocationPermission(m_webView);

                WebSettings webSettings = m_webView.getSettings();
                webSettings.setSupportZoom(false);
                webSettings.setLoadWithOverviewMode(true);
                webSettings.setUseWideViewPort(true);
                webSettings.setDomStorageEnabled(true);
                webSettings.setSupportMultipleWindows(true);

                // Enable remote debugging via chrome://inspect
                try{
                    // Remote content debugging is switched on only when the installed application
                    // carries FLAG_DEBUGGABLE. Any lookup error is printed and debugging stays
                    // off.
                    PackageManager packageManager = m_activity.getPackageManager();
                    if (packageManager != null) {
                        int intFlags = packageManager.getApplicationInfo(m_activity.getPackageName(), 0).flags;
                        boolean isDebuggable = (intFlags & ApplicationInfo.FLAG_DEBUGGABLE) == ApplicationInfo.FLAG_DEBUGGABLE;
                        if (isDebuggable) {
                            WebView.setWebContentsDebuggingEnabled(true);
                            PokerLog.i("===== Android WebView ", "debugging enabled!");
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // Enable 3rd party cookies
                CookieManager cookieManager = CookieManager.getInstance();
                // Cookies, including third-party cookies for this view, are accepted through the
                // process-wide CookieManager.
                cookieManager.setAcceptCookie(true);
                cookieManager.setAcceptThirdPartyCookies(m_webView, true);

                try {
                    // getMethod throws at the first missing method, so a failure here leaves that
                    // one and all lookups after it null. Example: if onResume is missing, all four
                    // stay null.
                    m_webViewOnResume = m_webView.getClass().getMethod("onResume");
                    m_webViewOnPause = m_webView.getClass().getMethod("onPause");
                    m_webSettingsSetDisplayZoomControls = webSettings.getClass().getMethod("setDisplayZoomControls", boolean.class);
                    m_webViewEvaluateJavascript = m_webView.getClass().getMethod("evaluateJavascript", String.class, ValueCallback.class);
                } catch (Exception e) {
                    e.printStackTrace();
                }

				// Geolocation is enabled only when the app held fine-location permission at
				// construction time.
				webSettings.setGeolocationEnabled(m_hasLocationPermission); // the web app already may have permission

                webSettings.setJavaScriptEnabled(true);
                webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
                webSettings.setAllowContentAccess(true);
                // Pages loaded from file URLs may not read other file URLs or content from any
                // other origin.
                webSettings.setAllowFileAccessFromFileURLs(false);
                webSettings.setAllowUniversalAccessFromFileURLs(false);

                // allow media playback without a user gesture
                webSettings.setMediaPlaybackRequiresUserGesture(false);

                // Hides the on-screen zoom buttons through the reflected setter when it was found,
                // before built-in zoom controls are switched on below.
                if (m_webSettingsSetDisplayZoomControls != null) {
                    try {
                        m_webSettingsSetDisplayZoomControls.invoke(webSettings, false);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
				webSettings.setBuiltInZoomControls(true);

                //enable Google pay client
                if (JavaXMLParser.getInstance().GetXMLValueAsBool("android.webview.google.pay.enabled")) {
                    // The feature check is required before calling WebSettingsCompat, and payment
                    // requests are enabled only when both the config flag and the installed
                    // WebView allow it.
                    if (WebViewFeature.isFeatureSupported(WebViewFeature.PAYMENT_REQUEST)) {
                        WebSettingsCompat.setPaymentRequestEnabled(webSettings, true);
                    }
                }

                // Both clients read m_id and the shared loading fields of this controller.
                m_webView.setWebViewClient(new QtAndroidWebViewClient());
                m_webView.setWebChromeClient(new QtAndroidWebChromeClient());

                // Only network URLs, meaning http and https, are queued with the system
                // DownloadManager; others are ignored. The file name is guessed from the URL,
                // content disposition and MIME type, for example ".../report.pdf" with
                // application/pdf gives "report.pdf". The file goes to the public Downloads folder
                // with a notification shown when it completes.
                m_webView.setDownloadListener(new DownloadListener(){

                    @Override
                    public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
                        PokerLog.v("===== Android WebView download url is: ", Uri.parse(url).toString());

                        PokerLog.v("===== Android WebView content is: ", contentDisposition);
                        PokerLog.v("===== Android WebView mimetype is: ", mimetype);
                        if (!URLUtil.isNetworkUrl(url)) {
                            return;
                        }

                        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
                        request.setMimeType(mimetype);
                        request.setTitle(URLUtil.guessFileName(url, contentDisposition, mimetype));
                        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);

                        request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, URLUtil.guessFileName(url, contentDisposition, mimetype));
                        DownloadManager manager = (DownloadManager) m_activity.getSystemService(Context.DOWNLOAD_SERVICE);
                        manager.enqueue(request);
                    }
                });

                // Every method is callable from page JavaScript and first drops the call silently
                // unless isLoadedSite accepts the current page host. Accepted calls are forwarded
                // to native code with m_id. These methods run on a WebView background thread, so
                // they read the volatile host fields instead of touching the view.
                class JavascriptObjectInterface {

                    @JavascriptInterface
                    public void receiveValueFromJs(String value) {
                        if (!isLoadedSite()) {
                            return;
                        }
                        onJavascriptResultReceived(m_id, value);
                    }

                    @JavascriptInterface
                    public void sendMessage(String message) {
                        if (!isLoadedSite()) {
                            return;
                        }
                        PokerLog.v("===== Android WebView sendMessage: ", message);
                        onPostMessageReceived(m_id, message);
                    }

                    @JavascriptInterface
                    public void handleMessage(String message) {
                        if (!isLoadedSite()) {
                            return;
                        }
                        PokerLog.v("===== Android WebView handleMessage: ", message);

                        onNGMPostMessageReceived(m_id, message);
                    }

                    @JavascriptInterface
                    public void sendBiometricMessage(String message) {
                        if (!isLoadedSite()) {
                            return;
                        }
                        PokerLog.v("===== Android WebView sendBiometricMessage: ", message);
                        onBiometricMessageReceived(m_id, message);
                    }

                    @JavascriptInterface
                    public void postBralevoMessage(String message) {
                        if (!isLoadedSite()) {
                            return;
                        }
                        PokerLog.v("===== Android WebView postBralevoMessage: ", message);
                        onBralevoMessageReceived(m_id, message);
                    }

                    /**
                     * Packs the six arguments into one JSON object and sends it under the message
                     * type "paymentDepositSuccess". If building the object throws, the error is
                     * logged and nothing is sent.
                     */
                    @JavascriptInterface
                    public void paymentDepositSuccess(String amount, boolean isFirstDeposit, String method, String status, String currency, String tranId) {
                        if (!isLoadedSite()) {
                            return;
                        }
                        PokerLog.v("===== Android WebView paymentDepositSuccess", "Received");
                        try {
                            JSONObject obj = new JSONObject();
                            obj.put("amount", amount);
                            obj.put("isFirstDeposit",isFirstDeposit);
                            obj.put("method",method);
                            obj.put("status",status);
                            obj.put("currency", currency);
                            obj.put("tranId", tranId);
                            onAnalyticsMessageReceived(m_id,obj.toString(), "paymentDepositSuccess");
                        } catch (Exception e) {
                            PokerLog.v("===== Android WebView paymentDepositSuccess", "Handle Exection!");
                        }

                    }

                    @JavascriptInterface
                    public void accountPrivacyUpdated(boolean boolValue) {
                        if (!isLoadedSite()) {
                            return;
                        }
                        PokerLog.v("===== Android WebView accountPrivacyUpdated", "\nPrivate accepted: " + boolValue);

                        try {
                            JSONObject obj = new JSONObject();
                            obj.put("bPrivacyAccepted", boolValue);
                            onAnalyticsMessageReceived(m_id,obj.toString(), "accountPrivacyUpdated");
                        } catch (Exception e) {
                            PokerLog.v("===== Android WebView accountPrivacyUpdated", "Handle Exection!");
                        }

                    }

                    @JavascriptInterface
                    public void paymentWithdrawalSuccess(String amount, String method) {
                        if (!isLoadedSite()) {
                            return;
                        }
                        PokerLog.v("===== Android WebView paymentWithdrawalSuccess", "Received");
                        try {
                            JSONObject obj = new JSONObject();
                            obj.put("amount", amount);
                            obj.put("method", method);
                            onAnalyticsMessageReceived(m_id, obj.toString(), "paymentWithdrawalSuccess");
                        } catch (Exception e) {
                            PokerLog.v("===== Android WebView paymentWithdrawalSuccess", "Handle Exection!");
                        }
                    }

                    @JavascriptInterface
                    public void accountRegisterSuccess(String userId, String currency) {
                        if (!isLoadedSite()) {
                            return;
                        }

                        PokerLog.v("===== Android WebView accountRegisterSuccess 1", "\nParams userId: " + userId);
                        PokerLog.v("===== Android WebView accountRegisterSuccess 1", "\nParams currency: " + currency);

                        try {
                            JSONObject obj = new JSONObject();
                            obj.put("userId", userId);
                            obj.put("currency", currency);
                            onAnalyticsMessageReceived(m_id,obj.toString(),"accountRegisterSuccess");
                        } catch (Exception e) {
                            PokerLog.v("===== Android WebView accountRegisterSuccess", "Handle Exection!");
                        }

                    }
                }

                // The same class is registered under four names, so each name exposes every bridge
                // method. Page script can call, for example, AndroidBridge.sendMessage(...) or
                // bralevoHandler.postBralevoMessage(...). The instances hold no state of their
                // own.
                m_webView.addJavascriptInterface(new JavascriptObjectInterface(), "AndroidBridge");
                m_webView.addJavascriptInterface(new JavascriptObjectInterface(), "windowPost");
                m_webView.addJavascriptInterface(new JavascriptObjectInterface(), "biometricMessage");
                m_webView.addJavascriptInterface(new JavascriptObjectInterface(), "bralevoHandler");

                PokerLog.v("===== Android WebView current user agent is: ", webSettings.getUserAgentString());

                // Enabled Appsflyer specific events
                if (JavaXMLParser.getInstance().GetXMLValueAsBool("appsflyer.Betclic.specific.events")) {
                    // With this config flag, "@bralevo_android " is prefixed to the user agent and
                    // all bridge methods are also exposed under the name "Android".
                    PokerLog.v("===== Android WebView", "Set Betclic agent");
                    webSettings.setUserAgentString("@bralevo_android " + webSettings.getUserAgentString());

                    // also expose the bridge as "Android"
                    m_webView.addJavascriptInterface(new JavascriptObjectInterface(), "Android");
                }

                // The user-agent edits are applied in order: prefix, then removal of every "; wv"
                // token when its flag is set, then a non-empty custom string. The custom string
                // replaces the whole value, so it discards both earlier edits.
                if (JavaXMLParser.getInstance().GetXMLValueAsBool("android.webview.edited.user.agent")) {
                    String updtUserAgent = webSettings.getUserAgentString().replace("; wv", "");
                    webSettings.setUserAgentString(updtUserAgent);
                }

                String customUserAgent = JavaXMLParser.getInstance().GetXMLValueAsString("android.webview.custom.user.agent");
                if (customUserAgent != null && !customUserAgent.isEmpty()) {
                    webSettings.setUserAgentString(customUserAgent);
                }

                PokerLog.v("===== Android WebView final user agent is: ", webSettings.getUserAgentString());
                // Released only after all setup, so the constructor returns with the view, clients
                // and bridges in place.
                sem.release();
            }
        });
        try {
            // Waits with no timeout. An interrupt is printed and the constructor returns anyway.
            sem.acquire();
        }catch(Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Returns true when no scheme is configured or when the query throws. Otherwise it returns
     * true only if exactly one activity resolves ACTION_VIEW for the configured scheme URI.
     * Example: two installed apps registering the scheme give a list of size 2 and false.
     * MATCH_ALL includes activities that are not marked as defaults.
     */
    public boolean validateOnlyOneAppHandlesScheme() {
        try {
            String scheme = JavaXMLParser.getInstance().GetXMLValueAsString("mobile.validate.app.scheme");
            if (scheme == null || scheme.isEmpty())
                return true;

            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(scheme));
            List<ResolveInfo> activityList = m_activity.getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_ALL);
            //if 1 activity is found for the intent means that only our app is allowed to handle the scheme
            return (activityList.size() == 1);
        } catch (Exception e){
            e.printStackTrace();
        }
        return true;
    }

    public void loadUrl(final String url, final String sPostParams) {
        if (url == null) {
            return;
        }

        m_sLoadedHost = Uri.parse(url).getHost();
        resetLoadingState(STARTED_STATE);
        cppOnPageStarted(m_id, url);

        m_activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (m_webView == null) {
                    return;
                }
                if (sPostParams.isEmpty())
                    m_webView.loadUrl(url);
                else
                    m_webView.postUrl(url, sPostParams.getBytes());
            }
        });
    }

    /**
     * Like loadDataWithBaseURL with no history URL. The bridges' accepted host comes from baseUrl,
     * and a null baseUrl leaves no loaded host. Native code gets a start notification with a null
     * URL.
     */
    public void loadHTMLData(final String baseUrl, final String data, final String mimetype, final String encoding){
        if (data == null){
            return;
        }

        m_sLoadedHost = baseUrl == null ? null : Uri.parse(baseUrl).getHost();
        resetLoadingState(STARTED_STATE);
        cppOnPageStarted(m_id, null);

        m_activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (m_webView == null) {
                    return;
                }

                m_webView.loadDataWithBaseURL(baseUrl, data, mimetype, encoding, null);
            }
        });
    }

    /**
     * Loads with no base URL and leaves m_sLoadedHost as set by the previous load.
     */
    public void loadData(final String data, final String mimetype, final String encoding) {
        if (data == null){
            return;
        }

        resetLoadingState(STARTED_STATE);
        cppOnPageStarted(m_id, null);

        m_activity.runOnUiThread(new Runnable(){
            @Override
            public void run() {
                if (m_webView == null) {
                    return;
                }

                m_webView.loadDataWithBaseURL(null, data, mimetype, encoding, null);
            }
        });
    }

    /**
     * Records the host of baseUrl for the bridge check, resets loading state, notifies native code
     * with a null URL, then loads on the UI thread with the given history URL.
     */
    public void loadDataWithBaseURL(final String baseUrl, final String data, final String mimetype, final String encoding, final String historyUrl){
        if (data == null) {
            return;
        }

        m_sLoadedHost = baseUrl == null ? null : Uri.parse(baseUrl).getHost();
        resetLoadingState(STARTED_STATE);
        cppOnPageStarted(m_id, null);

        m_activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (m_webView == null) {
                    return;
                }

                m_webView.loadDataWithBaseURL(baseUrl, data, mimetype, encoding, historyUrl);
            }
        });
    }

    /**
     * Draws the view into a bitmap the size of the view. It returns null if the view is gone, has
     * zero width or height, or the UI thread does not finish within 1000 ms. Example: a 1080 by
     * 1920 view at 4 bytes per ARGB_8888 pixel needs 8,294,400 bytes.
     */
    public Bitmap getScreenshot(){
        // One-element array, so the UI-thread runnable can hand its result back to this thread.
        final Bitmap[] screenshot = new Bitmap[1];
        Semaphore sem = new Semaphore(0);
        m_activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (m_webView == null) {
                    sem.release();
                    return;
                }

                PokerLog.i("===== Android WebView ", "width: " + m_webView.getWidth());
                PokerLog.i("===== Android WebView ", "height: " + m_webView.getHeight());
                if (m_webView.getWidth() > 0 && m_webView.getHeight() > 0) {
                    Bitmap image = Bitmap.createBitmap(m_webView.getWidth(),
                            m_webView.getHeight(), Bitmap.Config.ARGB_8888);
                    Canvas canvas = new Canvas(image);
                    m_webView.draw(canvas);
                    screenshot[0] = image;
                }

                sem.release();
                PokerLog.i("===== Android WebView screenshot: ", "released");
            }
        });

        try {
            // A timeout is not reported. If the runnable finishes later, its bitmap is written
            // after this method has already returned.
            sem.tryAcquire(1000,TimeUnit.MILLISECONDS);
        } catch(Exception e){
            e.printStackTrace();
        }

        return screenshot[0];
    }

    /**
     * Fire and forget: the step happens later on the UI thread and nothing is returned.
     */
    public void goBack(){
        m_activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (m_webView == null){
                    return;
                }

                m_webView.goBack();
            }
        });
    }

    /**
     * Returns false when the view is gone or the UI thread does not answer within
     * BLOCKING_TIMEOUT.
     */
    public boolean canGoBack(){
        final boolean[] canGoBack = {false};
        Semaphore sem = new Semaphore(0);
        m_activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (m_webView == null){
                    sem.release();
                    return;
                }

                canGoBack[0] = m_webView.canGoBack();
                sem.release();
            }
        });

        try {
            sem.tryAcquire(BLOCKING_TIMEOUT,TimeUnit.MILLISECONDS);
        } catch(Exception e){
            e.printStackTrace();
        }

        return canGoBack[0];
    }

    /**
     * Fire and forget, like goBack.
     */
    public void goForward(){
        m_activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (m_webView == null){
                    return;
                }

                m_webView.goForward();
            }
        });
    }

    /**
     * Returns false when the view is gone or the UI thread does not answer within
     * BLOCKING_TIMEOUT.
     */
    public boolean canGoForward(){
        final boolean[] canGoForward = {false};
        Semaphore sem = new Semaphore(0);
        m_activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (m_webView == null){
                    sem.release();
                    return;
                }

                canGoForward[0] = m_webView.canGoForward();
                sem.release();
            }
        });

        try {
            sem.tryAcquire(BLOCKING_TIMEOUT,TimeUnit.MILLISECONDS);
        } catch(Exception e){
            e.printStackTrace();
        }

        return canGoForward[0];
    }

    /**
     * Posted to the UI thread. Loading fields are not touched here, so isLoading can stay true
     * until a callback changes them.
     */
    public void stopLoading(){
        m_activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (m_webView == null){
                    return;
                }

                m_webView.stopLoading();
            }
        });
    }

    /**
     * Posted to the UI thread. The native start notification comes from onPageStarted, since this
     * does not reset the frame count.
     */
    public void reload(){
        m_activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (m_webView == null){
                    return;
                }

                m_webView.reload();
            }
        });
    }

    /**
     * Returns "" when the view is gone or on timeout, and whatever WebView.getTitle gives
     * otherwise, which can be null.
     */
    public String getTitle(){
        final String[] title = {""};
        Semaphore sem = new Semaphore(0);

        m_activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (m_webView == null){
                    sem.release();
                    return;
                }

                title[0] = m_webView.getTitle();
                sem.release();
            }
        });

        try {
            sem.tryAcquire(BLOCKING_TIMEOUT,TimeUnit.MILLISECONDS);
        } catch(Exception e){
            e.printStackTrace();
        }

        return title[0];
    }

    /**
     * Read straight from the volatile field, with no trip to the UI thread.
     */
    public int getProgress(){
        return m_progress;
    }

    /**
     * && binds tighter than ||, so this is true in STARTED or LOADING, or whenever progress is
     * strictly between 0 and 100. Example: FINISHED with progress 60 is true; INIT with progress
     * 0, as after an error, is false.
     */
    public boolean isLoading(){
        return m_loadingState == LOADING_STATE || m_loadingState == STARTED_STATE ||
                m_progress > 0 && m_progress < 100;
    }

    /**
     * Returns without doing anything if the script is null or evaluateJavascript was not found.
     * The result arrives later, on the UI thread, through onJavascriptResultReceived.
     */
    public void runJavaScript(final String script, long timeout){
        if (script == null) {
            return;
        }

        if (m_webViewEvaluateJavascript == null) {
            return;
        }

        m_activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    if (m_webView == null) {
                        return;
                    }
                    m_webViewEvaluateJavascript.invoke(m_webView, script,
                            new ValueCallback<String>() {
                        @Override
                        public void onReceiveValue(String s) {
                            PokerLog.i("===== Android WebView onReceiveValue: ", s);
                            // The value is the JSON form of the script's result, for example a
                            // script ending in the string abc yields "\"abc\"" with the quotes.
                            onJavascriptResultReceived(m_id, s);
                        }
                     });
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Returns "" when the view is gone or on timeout, and WebView.getUrl otherwise, which can be
     * null.
     */
    public String getUrl() {
        final String[] url = {""};
        Semaphore sem = new Semaphore(0);

        m_activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (m_webView == null) {
                    sem.release();
                    return;
                }
                url[0] = m_webView.getUrl();
                sem.release();
            }
        });

        try {
            sem.tryAcquire(BLOCKING_TIMEOUT,TimeUnit.MILLISECONDS);
        } catch(Exception e){
            e.printStackTrace();
        }

        return url[0];
    }

    /**
     * Read without going to the UI thread. It is null only after destroy has run.
     */
    public WebView getWebView() {
        return m_webView;
    }

    /**
     * Calls the reflected WebView.onPause on the UI thread. This is a no-op if the lookup failed
     * or the view is destroyed.
     */
    public void onPause() {
        if (m_webViewOnPause == null) {
            return;
        }
        m_activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    if (m_webView == null) {
                        return;
                    }
                    m_webViewOnPause.invoke(m_webView);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Calls the reflected WebView.onResume on the UI thread. This is a no-op if the lookup failed
     * or the view is destroyed.
     */
    public void onResume() {
        if (m_webViewOnResume == null) {
            return;
        }
        m_activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    if (m_webView == null) {
                        return;
                    }
                    m_webViewOnResume.invoke(m_webView);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Checks only ACCESS_FINE_LOCATION for the app's own package, through the view's context.
     */
    private static boolean hasLocationPermission(View webview) {
        String pkg = webview.getContext().getPackageName();
        int perm = webview.getContext().getPackageManager().checkPermission(Manifest.permission.ACCESS_FINE_LOCATION, pkg);
        return perm == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * After this runs, every posted action sees a null view and does nothing, and the blocking
     * getters return their defaults. The loading fields and hosts are left as they were.
     */
    public void destroy() {
        m_activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (m_webView != null) {
                    m_webView.stopLoading();
                    m_webView.destroy();
                    m_webView = null;
                }
            }
        });
    }

    /**
     * Goes to the process-wide CookieManager, so the cookie is visible to every WebView in the
     * app, not only this one.
     */
    public void setCookies(final String url, final String cookie) {
        m_activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                CookieManager.getInstance().setCookie(url, cookie);
            }
        });
    }

    /**
     * Returns the agent string as finally set in the constructor. It returns "" if the view or its
     * settings are missing or the UI thread does not answer in time.
     */
    public String getUserAgent() {
        final String[] sUserAgent = {""};
        Semaphore sem = new Semaphore(0);

        m_activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (m_webView == null) {
                    sem.release();
                    return;
                }

                WebSettings webSettings = m_webView.getSettings();
                if (webSettings == null){
                    sem.release();
                    return;
                }

                sUserAgent[0] = webSettings.getUserAgentString();
                sem.release();
            }
        });

        try {
            sem.tryAcquire(BLOCKING_TIMEOUT,TimeUnit.MILLISECONDS);
        } catch(Exception e){
            e.printStackTrace();
        }

        return sUserAgent[0];
    }

    /**
     * With useUrlIntentFormat, the custom-tab intent is started for a result under request code
     * 150; otherwise launchUrl opens it with no result. A null or empty URL does nothing, and
     * launch errors are printed.
     */
    public void openPortalCustomTab(final String url, final boolean useUrlIntentFormat) {
        if (url == null || url.isEmpty()) {
            return;
        }

        // execute on ui thread
        m_activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    if (useUrlIntentFormat) {
                        Intent intent = new CustomTabsIntent.Builder().build().intent;
                        intent.setData(Uri.parse(url));
                        m_activity.startActivityForResult(intent, CUSTOM_TAB_INTENT_REQUEST_CODE);
                    } else {
                        CustomTabsIntent customTabsIntent = new CustomTabsIntent.Builder().build();
                        customTabsIntent.launchUrl(m_activity, Uri.parse(url));
                    }
                } catch (Exception ex){
                    ex.printStackTrace();
                }
            }
        });
    }

    /**
     * Removes every cookie from the process-wide store for all WebViews, then flushes the store to
     * persistent storage.
     */
    public void clearCookies() {
        m_activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                CookieManager cm = CookieManager.getInstance();
                    PokerLog.i("===== Android WebView: ",  "Using clearCookies code for API >=" +
                            android.os.Build.VERSION_CODES.LOLLIPOP_MR1);
                    cm.removeAllCookies(null);
                    cm.flush();
            }
        });
    }

    /* native c++ functions are defined below */

    private native void cppOnPageStarted(long id, String url);

    private native void cppOnPageFinished(long id, String url);

    private native void cppOnReceivedError(long id, int errorCode, String description, String failingUrl);

    /**
     * True means native code has handled the URL. shouldOverrideUrlLoading, onLoadResource and
     * onCreateWindow then stop their own handling.
     */
    private native boolean onNavigationRequest(long id, String url);

    /**
     * Receives both runJavaScript results and values pushed by the page through
     * receiveValueFromJs.
     */
    private native void onJavascriptResultReceived(long id, String value);

    private native void onPostMessageReceived(long id, String message);

    private native void onNGMPostMessageReceived(long id, String message);

    private native void onBiometricMessageReceived(long id, String message);

    private native void onBralevoMessageReceived(long id, String message);

    /**
     * messageType names the bridge method that built the JSON message, such as
     * "paymentDepositSuccess".
     */
    private native void onAnalyticsMessageReceived(long id, String message, String messageType);
}
