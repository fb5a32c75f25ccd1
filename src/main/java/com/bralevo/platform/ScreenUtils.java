/*
 * Bridges the Android host activity and native code. Static helpers read display metrics, open
 * links, launch the Play in-app review flow and set WebView cookies, while instance methods
 * forward lifecycle, back-button, push and OAuth events to native methods. Every static helper
 * relies on the activity stored by setMainActivity, so that call must come first. Work that
 * touches the UI is posted with runOnUiThread, and openUrl waits up to five seconds for its
 * result. Shared state lives in static fields: the foreground flag, stored JSON data, review
 * objects and the OAuth callback URL.
 */
package com.bralevo.platform;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Point;
import android.net.MailTo;
import android.net.Uri;
import android.util.DisplayMetrics;
import android.util.SparseIntArray;
import android.view.Surface;
import android.webkit.CookieManager;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.Task;
import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;
import com.bralevo.PokerActivity;
import com.bralevo.PokerLog;

import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

public class ScreenUtils {
	/**
	 * Set by setMainActivity. openUrl, hideSplashScreen and exit check it for null, but the other
	 * static helpers dereference it directly and throw NullPointerException if it is unset.
	 */
	private static Activity mainActivity_;
	/**
	 * Marked volatile so the double-checked locking in getInstance publishes a fully constructed
	 * object to other threads.
	 */
	private static volatile ScreenUtils instance;
    /**
     * Orientation codes used as the keys of deviceOrientationMap below.
     */
    private static final int DeviceOrientation_Any = 0;
    private static final int DeviceOrientation_Portrait = 1;
    private static final int DeviceOrientation_Landscape = 2;
	private static int allowedDeviceOrientaion;
	/**
	 * Set by onResume and onPause; it is public and static so any code can read the current state
	 * without holding the instance.
	 */
	public static boolean isForeground = true;
	private static String m_appsFlyerJSONData;
	/**
	 * Created and filled by openReviewController. The info from a successful request is what
	 * launchReviewFlow needs.
	 */
	private static ReviewManager m_reviewManager;
	private static ReviewInfo m_reviewInfo;
	private static String m_sOAuthCallbackURL;
	
	/**
	 * These native methods resolve only once their native library is loaded; calling one earlier
	 * throws UnsatisfiedLinkError.
	 */
	private static native String cppOnGetEntainAppsflyerData();
	private static native void cppOnSetEntainAppsflyerData(String data);
	private static native void cppOnHandleAppReviewFailedOpenGooglePlay();
	private native void onOrientationChanged(int iOrientation);
	private native void onNativeOnResume();
	private native void onNativeOnPause();
	private native void onNativeBackButton();
	private native void cppOnHandlePushNotificationClicked(String pushId, String json);
	private native void cppOnHandleOAuthResponse(String a_sJson);
	private native void cppOnHandleOAuthErrorReceived(String query, String errorType);
	
	/**
	 * Lazily creates the singleton. The second null check inside the lock stops two threads that
	 * both saw null from each creating an instance.
	 */
	public static ScreenUtils getInstance () {
		if (instance == null) {
			synchronized (ScreenUtils.class) {
				if (instance == null) {
					instance = new ScreenUtils();
				}
			}
		}
		return instance;
	}

	private ScreenUtils() {
	}
	
	private static Activity _getMainActivity() {
		return mainActivity_;
	}

	/**
	 * Returns false at once when no activity is set. Otherwise the intent is built and started on
	 * the UI thread inside a FutureTask. This thread then blocks for up to five seconds on the
	 * result, and a timeout or any exception from get leaves the result false.
	 */
	public static boolean openUrl(final String url) {
		PokerLog.i(ScreenUtils.class.getName(), "ScreenUtils.openUrl(" +url+") ");
		if (_getMainActivity() == null) {
			return false;
		}
		FutureTask<Boolean> task = new FutureTask<Boolean>(new Callable<Boolean>() {
			@Override
			public Boolean call() throws Exception {
				try {
					// A mailto link becomes an ACTION_SEND email intent, with recipient, body,
					// subject and CC copied from the parsed link. A tel link opens the dialer, and
					// every other scheme goes to ACTION_VIEW.
					if (url.startsWith("mailto:")) {
						MailTo mt = MailTo.parse(url);
						Intent i = new Intent(Intent.ACTION_SEND);
						i.putExtra(Intent.EXTRA_EMAIL, new String[]{mt.getTo()});
						i.putExtra(Intent.EXTRA_TEXT, mt.getBody());
						i.putExtra(Intent.EXTRA_SUBJECT, mt.getSubject());
						i.putExtra(Intent.EXTRA_CC, new String[]{mt.getCc()});
						i.setType("message/rfc822");
						_getMainActivity().startActivity(i);
					} else if (url.startsWith("tel:")) {
						Intent callIntent = new Intent(Intent.ACTION_DIAL, Uri.parse(url));
						_getMainActivity().startActivity(callIntent);
					} else {
						PokerLog.i(ScreenUtils.class.getName(), "ScreenUtils.openUrl2(" +url+") ");
						Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
						_getMainActivity().startActivity(intent);
					}
					// Reached only when startActivity did not throw. An exception, for example
					// when no app handles the intent, is logged and the method yields false.
					return true;
				} catch (Exception ex) {
					PokerLog.i(ScreenUtils.class.getName(), "ScreenUtils.openUrl " + "Exception startActivity: " +
						ex.getMessage());
				}
				return false;
			}
		});
		_getMainActivity().runOnUiThread(task);
		boolean result = false;
		try {
			result = task.get(5, TimeUnit.SECONDS);
		} catch (Exception ex) {
			PokerLog.i(ScreenUtils.class.getName(), "ScreenUtils.openUrl " + "Exception FutureTask: " +
					ex.getMessage());
		}
		PokerLog.i(ScreenUtils.class.getName(), "ScreenUtils.openUrl result: " + result);
		return result;
	}
	
	public static void setMainActivity(Activity activity) {
		PokerLog.i(ScreenUtils.class.getName(), "setMainActivity()");
		mainActivity_ = activity;
	}

	/**
	 * Launches Google Play review popup or opens Google Play
	 */
	public static void openReviewController() {
		// All review work runs on the UI thread. A thrown exception, a null manager or request, an
		// unsuccessful request, null review info or an unsuccessful launch each calls the native
		// fallback hook. The failure listener on the launch only logs, because the completion
		// listener already reports the failure.
		mainActivity_.runOnUiThread(new Runnable() {
			public void run() {
				try {
					// A new manager is created on every call and replaces the previous one in the
					// static field.
					m_reviewManager = ReviewManagerFactory.create(mainActivity_.getApplicationContext());
					Task<ReviewInfo> request = m_reviewManager.requestReviewFlow();

					if (m_reviewManager != null && request != null) {
						request.addOnCompleteListener(new OnCompleteListener<ReviewInfo>() {
							@Override
							public void onComplete(Task<ReviewInfo> task) {
								if (task.isSuccessful()) {
									PokerLog.i(ScreenUtils.class.getName(),
										"ScreenUtils.ReviewRequest task is successful");

									// Kept in a static field so the launch below can pass it to
									// launchReviewFlow.
									m_reviewInfo = task.getResult();

									try {
										if (m_reviewManager != null && m_reviewInfo != null) {
											Task<Void> flow = m_reviewManager.launchReviewFlow(mainActivity_, m_reviewInfo);

											flow.addOnCompleteListener(new OnCompleteListener<Void>() {
												@Override
												public void onComplete(Task<Void> task) {
													if (task.isSuccessful()) {
														PokerLog.i(ScreenUtils.class.getName(),
															"ScreenUtils.LaunchReview task is successful");
													} else {
														cppOnHandleAppReviewFailedOpenGooglePlay();
														PokerLog.i(ScreenUtils.class.getName(),
														"ScreenUtils.LaunchReview task is not successful");
													}
												}
											});

											flow.addOnFailureListener(new OnFailureListener() {
												@Override
												public void onFailure(Exception exception) {
													PokerLog.i(ScreenUtils.class.getName(),
															"ScreenUtils.LaunchReview task is failed: " + exception.getMessage());
												}
											});
										}
										else {
											cppOnHandleAppReviewFailedOpenGooglePlay();
											PokerLog.i(ScreenUtils.class.getName(),
												"ScreenUtils.LaunchReview task null pointers");
										}

									}
									catch (Exception ex) {
										cppOnHandleAppReviewFailedOpenGooglePlay();
										PokerLog.i(ScreenUtils.class.getName(),
												"ScreenUtils.LaunchReview creation: " + ex.getMessage());
									}
								}
								else {
									cppOnHandleAppReviewFailedOpenGooglePlay();
									PokerLog.i(ScreenUtils.class.getName(),
										"ScreenUtils.ReviewRequest task is not successful");
								}
							}
						});
					}
					else {
						cppOnHandleAppReviewFailedOpenGooglePlay();
						PokerLog.i(ScreenUtils.class.getName(),
								"ScreenUtils.ReviewRequest task null pointers");
					}
				}
				catch (Exception ex) {
					// An exception while creating the manager or requesting the flow also falls back.
					cppOnHandleAppReviewFailedOpenGooglePlay();
					PokerLog.i(ScreenUtils.class.getName(),
							"ScreenUtils.ReviewManager creation: " + ex.getMessage());
				}
            }
		});
	}


	/**
	 * Returns the height in dp: the full physical height from getRealSize divided by density, so
	 * 2400 px at density 3.0 gives 800. If getRealSize is missing, the NoSuchMethodError branch
	 * divides the application display height from getMetrics instead.
	 */
	public static int getScreenHeight() {
		Point screenSize = new Point();
		DisplayMetrics metrics = new DisplayMetrics();

		try {
			mainActivity_.getWindowManager().getDefaultDisplay().getMetrics(metrics);
			mainActivity_.getWindowManager().getDefaultDisplay().getRealSize(screenSize);
		} catch (NoSuchMethodError e) {
			PokerLog.i("error", "getScreenHeight can't work");
			DisplayMetrics displaymetrics = new DisplayMetrics();
			mainActivity_.getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
			return (int) (displaymetrics.heightPixels / displaymetrics.density);
		}
		return (int) (screenSize.y / metrics.density);
	}

	/**
	 * Works like getScreenHeight but uses the x axis. For example, 1080 px at density 3.0 gives
	 * 360.
	 */
	public static int getScreenWidth() {
		Point screenSize = new Point();
		DisplayMetrics metrics = new DisplayMetrics();
		try {
			mainActivity_.getWindowManager().getDefaultDisplay().getMetrics(metrics);
			mainActivity_.getWindowManager().getDefaultDisplay().getRealSize(screenSize);
		} catch (NoSuchMethodError e) {
			PokerLog.i("error", "getScreenWidth can't work");
			DisplayMetrics displaymetrics = new DisplayMetrics();
			mainActivity_.getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
			return (int) (displaymetrics.widthPixels / displaymetrics.density);
		}
		return (int) (screenSize.x / metrics.density);
	}

	/**
	 * Returns 1 when the diagonal is at least 7 inches, else 0. The diagonal is found from pixel
	 * size over physical dpi on each axis. For example, 1200×1920 px at 240 dpi is 5×8 inches, a
	 * diagonal of about 9.4, so 1.
	 */
	public static int isTablet() {
		int deviceTablet = 0;
		int byMask = ((mainActivity_.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK)
				>= Configuration.SCREENLAYOUT_SIZE_LARGE)?1:0;
		PokerLog.i("isTablet", "isTablet: byMask:" + byMask);

		DisplayMetrics metrics = new DisplayMetrics();
		mainActivity_.getWindowManager().getDefaultDisplay().getMetrics(metrics);

		double x = Math.pow(metrics.widthPixels/metrics.xdpi,2);
		double y = Math.pow(metrics.heightPixels/metrics.ydpi,2);
		double screenInches = Math.sqrt(x+y);
		PokerLog.i("isTablet", "isTablet: screenInches:" + screenInches);
		if (screenInches >= 7) {
			deviceTablet = 1;			
		}
		return deviceTablet;
	}

	public static float getDensity() {
		DisplayMetrics displayMetrics = new DisplayMetrics();
		mainActivity_.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
		return displayMetrics.density;
	}
	
	public void onOrientation(int iOrientation) {
		// Let the native side know about display orientation changed
		onOrientationChanged(iOrientation);
		return;
	}
	
    /**
     * Maps the orientation codes above to sensor-driven ActivityInfo values: portrait to sensor
     * portrait, landscape to sensor landscape, and any to full sensor.
     */
    private static final SparseIntArray deviceOrientationMap = new SparseIntArray() {
        {
            put(DeviceOrientation_Portrait, ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
            put(DeviceOrientation_Landscape, ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
            put(DeviceOrientation_Any, ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR);
        }
    };

	/**
	 * Sets the flag, then notifies native code; onPause mirrors this with false.
	 */
	public void onResume() {
		isForeground = true;
		onNativeOnResume();
	}
	
	public void onPause() {
		isForeground = false;
		onNativeOnPause();
	}

	public void onBackButton() {
		PokerLog.i("ScreenUtils", "onBackButton");
		onNativeBackButton();
	}
	
	/**
	 * Always reports true. openReviewController handles an unavailable review flow itself by
	 * falling back to the native hook.
	 */
	static public boolean canOpenReviewController() {
 		return true;
 	}

	/**
	 * Sets apps flyer json data
	 * @param json Apps flyer data
	 */
	public void setAppsFlyerJSONData(String json) {
		PokerLog.i("ScreenUtils", json);
		m_appsFlyerJSONData = json;
	}
	
	/**
	 * Gets appsflyers json data
	 * @return Apps flyer data
	 */
	public static String getAppsFlyerJSONData() {
		// Never returns null: an unset value comes back as an empty string.
		if (m_appsFlyerJSONData != null)
		{
			return m_appsFlyerJSONData;
		}
		return "";
	}

	/**
	 * sets entain appsflyers data
	 * @param json Apps flyer data
	 */
	public void setEntainAppsflyerData(String json) {
		PokerLog.i("ScreenUtils entain appsflyer data: ", json);
		cppOnSetEntainAppsflyerData(json);
	}
	
	/**
	 * gets Entain appsflyers data
	 * @return Apps flyer data
	 */
	public static String getEntainAppsflyerData() {
		// This data is held on the native side, not in a Java field; the setter above passes it
		// straight through.
		PokerLog.i("ScreenUtils entain get appsflyer data: ", cppOnGetEntainAppsflyerData());
		return cppOnGetEntainAppsflyerData();
	}
	
    public static void hideSplashScreen() 
	{
		PokerLog.i(ScreenUtils.class.getName(), "hideSplashScreen");
		// The stored activity must be a PokerActivity, or this cast throws ClassCastException.
		if (_getMainActivity() != null)
		{
			((PokerActivity)_getMainActivity()).hideSplashScreen();
		}
	}

	/**
	 * Finishes the activity and removes its task when one is set, then ends the process with
	 * status 0 in either case.
	 */
	public static void exit() {
		PokerLog.i(ScreenUtils.class.getName(), "exit");
        if (_getMainActivity() != null) {
            _getMainActivity().finishAndRemoveTask();
        }
		System.exit(0);
	}

	public void handlePushNotificationClicked(String a_sNotificationId, String a_sNotificationData) {
		cppOnHandlePushNotificationClicked(a_sNotificationId, a_sNotificationData);
	}

	public void handleOAuthResponse(String a_sJson) {
		cppOnHandleOAuthResponse(a_sJson);
	}
	
	public void handleOAuthErrorReceived(String query, String errorType) {
		cppOnHandleOAuthErrorReceived(query, errorType);
	}
	
	/**
	 * Converts the display rotation into an ActivityInfo orientation. The first branch covers a
	 * device whose natural orientation is portrait: height exceeds width at rotation 0 or 180, or
	 * width exceeds height at 90 or 270. Otherwise the device is treated as naturally landscape,
	 * so each rotation maps a quarter turn differently. For example, a 1920×1200 tablet at
	 * ROTATION_0 fails the first test and yields LANDSCAPE.
	 */
	public static int getScreenOrientation() {
    	int rotation = _getMainActivity().getWindowManager().getDefaultDisplay().getRotation();
    	DisplayMetrics dm = new DisplayMetrics();
    	_getMainActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);
    	int width = dm.widthPixels;
    	int height = dm.heightPixels;
    	int orientation;
		if(((rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_180) && height > width) 
				|| ((rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_270) && width > height))
		{
			switch(rotation) 
			{ 
			case Surface.ROTATION_0:
				orientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
				break;
			case Surface.ROTATION_90:
				orientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
				break;
			case Surface.ROTATION_180:
				orientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
				break;
			case Surface.ROTATION_270:
				orientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
				break;
			default:
				orientation =  ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;              
				break;
			}
		}
		else
		{
			switch(rotation) 
			{ 
			case Surface.ROTATION_0:
				orientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
				break;
			case Surface.ROTATION_90:
				orientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
				break;
			case Surface.ROTATION_180:
				orientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;	
				break;
			case Surface.ROTATION_270:
				orientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
				break;
			default:
				orientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
				break;
			}
		}
    	return orientation;
    }
    
    /**
     * Returns the shorter side in dp whatever the orientation. For example, 1080×2400 px at
     * density 2.625 is about 411 by 914 dp, so the result is 411. Unlike the other helpers, it
     * reads the resource metrics rather than the display's.
     */
    public static float getDPWidth() {
    	DisplayMetrics displayMetrics = _getMainActivity().getResources().getDisplayMetrics();

    	float dpHeight = displayMetrics.heightPixels / displayMetrics.density;
    	float dpWidth = displayMetrics.widthPixels / displayMetrics.density;

    	if (dpWidth < dpHeight)
    	{
    		return dpWidth;    		
    	}
    	else 
    	{
    		return dpHeight;
    	}
    }

    /**
     * Posts to the UI thread and returns before the cookie is set. The cookie string is handed
     * unchanged to CookieManager for the given URL.
     */
    public static void setCookies(final String url, final String cookies) {
    	mainActivity_.runOnUiThread(new Runnable() {
            public void run() {
            	CookieManager cookieManager = CookieManager.getInstance();
            	cookieManager.setCookie(url, cookies);
        		return;
            }
        });
    	return;
    }
    
    /**
     * Instance-side native entry points; each one passes its string straight to native code.
     */
    public native void cppSetAdjustADID(String adid);
    public native void cppHandleOAuthCallbackURL(String a_sCallback);
    public native void cppHandleOAuthRegisterURL(String a_sRegisterURL);

    public static void setOAuthCallbackURL(String a_sCallbackURL) {
		PokerLog.i(ScreenUtils.class.getName(), "setOAuthCallbackURL: " + a_sCallbackURL);
		m_sOAuthCallbackURL = a_sCallbackURL;
    }

    public static String getOAuthCallbackURL() {
    	// An unset value returns an empty string, as getAppsFlyerJSONData does.
    	if (m_sOAuthCallbackURL != null)
		{
			return m_sOAuthCallbackURL;
		}
		return "";
    }

}
