/*
 * Static accessors that return device and app details as strings: locale, Android ID, OS release,
 * model, package name and version name. The ID, package name and version are read through the
 * activity stored by setMainActivity, which must be called first.
 */
package com.bralevo.platform;

import android.app.Activity;
import android.os.Build;
import android.provider.Settings;

import com.bralevo.PokerLog;

import java.util.Locale;

public class SystemInfo {
	private static Activity mainActivity_;

	public static void setMainActivity(Activity mainActivity) {
		PokerLog.i(SystemInfo.class.getName(), "setMainActivity()");
		mainActivity_ = mainActivity;
	}

	private static Activity _getMainActivity() {
		return mainActivity_;
	}
	
	public static String getSystemLocale() {
		return Locale.getDefault().toString();
	}
	
	public static String getDeviceId() {
		return Settings.Secure.getString(_getMainActivity().getApplication().getContentResolver(), Settings.Secure.ANDROID_ID);
	}
	
	public static String getSystemVersion() {
		return Build.VERSION.RELEASE;
	}
	
	public static String getSystemName() {
		return "Android";
	}
	
	public static String getDeviceModel() {
		return Build.MODEL;
	}
	
	public static String getAppIdentifier() {
		return _getMainActivity().getApplication().getPackageName();
	}
	
	/**
	 * Any lookup failure, such as the package not being found, leaves the empty default.
	 */
	public static String getAppVersion()
	{
		String version = "";
		try {
			version = _getMainActivity().getApplication().getPackageManager().getPackageInfo(_getMainActivity().getApplication().getPackageName(), 0).versionName;
		} catch (Exception e) {			
		}
		return version;
	}
}
