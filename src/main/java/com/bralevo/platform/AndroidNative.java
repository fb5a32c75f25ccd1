/*
 * Connects native code to Android services and third-party SDKs. The constructor can start a
 * background fetch of the Google advertising ID and the Adjust ID, and the plain getters later
 * read those values. RequestFirebaseToken and RequestAdvertisingInfo hand their results back to
 * native code through JNI callbacks. The Set and Track methods forward consent, identity and
 * events to Adjust, Batch, AppsFlyer, Emarsys and the Salesforce marketing SDK, and each of them
 * catches and logs its own exceptions, so an SDK failure never reaches the caller. Image sharing
 * downloads a bitmap on a worker thread, saves it to the media store and opens a share chooser,
 * keeping the URL in a static field so startSocialMediaShare can pass it to native code again.
 */
package com.bralevo.platform;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.provider.MediaStore;
import android.provider.Settings;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.browser.customtabs.CustomTabsIntent;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustEvent;
import com.adjust.sdk.OnAdidReadListener;
import com.adjust.sdk.OnGoogleAdIdReadListener;
import com.appsflyer.AppsFlyerLib;
import com.batch.android.Batch;
import com.emarsys.Emarsys;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;
import com.bralevo.PokerLog;
import com.bralevo.xmlParser.JavaXMLParser;
import com.salesforce.marketingcloud.sfmcsdk.SFMCSdk;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class AndroidNative
{
    /**
     * Set by the Adjust callback that the constructor starts. It stays null until that callback
     * runs, and stays null for good when the config flag is off; getGoogleAdID turns null into an
     * empty string.
     */
    private String m_sGoogleAdID = null;
    /**
     * Filled the same way as m_sGoogleAdID, from the Adjust ID listener, and read by getAdjustID.
     */
    private String m_sADID = null;
    private final Activity m_activity;
    private Vibrator m_vibrator;

    /**
     * Static, so every instance shares it. ShareSocialMediaImage stores the last requested URL
     * here and sets it to an empty string after an attempt gets past the download;
     * startSocialMediaShare resends it only while it is non-empty.
     */
    private static String m_sShareURL;

    public static final int PERMISSION_SHARE_EXTERNAL_STORAGE_REQUEST_CODE = 0xA0;

    // ////////////////////////////////////////////////////////////////////////////////////

    public AndroidNative(Activity activity)
    {
        // Keeps the activity for later context, UI-thread and intent calls, and looks up the
        // vibrator service once for StartVibration.
        PokerLog.i("===== AndroidNative", "AndroidNative");
        m_activity = activity;
        m_vibrator = (Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE);

        PokerLog.i("===== AndroidNative", ">= Build.VERSION_CODES.M");

        // The background fetch runs only when the parsed config reports this key as true.
        // Otherwise both ID fields stay null and their getters return empty strings.
        if (JavaXMLParser.getInstance().GetXMLValueAsBool("mobile.adjust.on")) {
            // Fetch the Google advertising ID and the Adjust ID in the background:
            Thread fetchGoogleADIDThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // Both lookups report through listeners rather than return values, so the
                        // fields are set whenever the SDK calls back, possibly after this thread
                        // has ended. Callers must cope with empty IDs until then.
                        Adjust.getGoogleAdId(m_activity.getApplicationContext(), new OnGoogleAdIdReadListener() {
                            @Override
                            public void onGoogleAdIdRead(String googleAdId) {
                                m_sGoogleAdID = googleAdId;
                            }
                        });
                        Adjust.getAdid(new OnAdidReadListener() {
                            @Override
                            public void onAdidRead(String adid) {
                                m_sADID = adid;
                            }
                        });
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                    }
                }
            });

            // Start the Thread
            fetchGoogleADIDThread.start();
        }
    }

    public void StartVibration()
    {
        // On a device without a vibrator, nothing happens beyond a log line.
        if(m_vibrator.hasVibrator())
        {
            PokerLog.i("===== Android Vibration","hasVibrator");
            // Vibrate for 500 milliseconds
            m_vibrator.vibrate(VibrationEffect.createOneShot(500, VibrationEffect.DEFAULT_AMPLITUDE));

            PokerLog.i("===== Android Vibration Started",">= Build.VERSION_CODES.O");
        }
        else
        {
            PokerLog.i("===== Android Vibration","No vibrator");
        }
    }


    /**
     * Reads a fixed list of system property keys through the hidden SystemProperties.get, reached
     * by reflection, and takes the first non-empty answer. It then falls back to Build.SERIAL. An
     * empty final result, or any exception, gives null.
     */
    public String getSerialNumber() {
        String serialnum = null;

        try
        {

            @SuppressLint("PrivateApi")
            Class<?> c = Class.forName("android.os.SystemProperties");
            Method get = c.getMethod("get", String.class);
            // get is static, so the receiver passed to invoke is ignored. Example: if gsm.sn1
            // comes back empty and ril.serialnumber returns a value, every later check sees a
            // non-empty string and is skipped.
            serialnum = (String) get.invoke(c, "gsm.sn1");

            // A null from any lookup makes equals throw, which lands in the catch below and
            // returns null.
            if(serialnum.equals(""))
                serialnum = (String) get.invoke(c, "ril.serialnumber");

            if(serialnum.equals(""))
                serialnum = (String) get.invoke(c, "ro.serialno");

            if(serialnum.equals(""))
                serialnum = (String) get.invoke(c, "sys.serialnumber");

            if(serialnum.equals(""))
                serialnum = Build.SERIAL;

            // Turns the all-empty case into null, so callers need only one check for absence.
            if(serialnum.equals("") )
                serialnum = null;

        }
        catch (Exception e)
        {
            e.printStackTrace();
            serialnum = null;
        }

        return serialnum;

    }


    /**
     * Returns a fresh random value on every call and stores nothing, so it gives no stable ID
     * across calls.
     */
    public String getUUIDNumber() {

        return UUID.randomUUID().toString();

    }

    /**
     * Returns whatever the constructor's background fetch has stored so far. A missing value
     * becomes an empty string, so callers never receive null.
     */
    public String getGoogleAdID() {
        String adid = null;

        PokerLog.i("===== AndroidNative", "getGoogleAdID");

        adid = m_sGoogleAdID;

        if(adid == null)
            adid = "";

        return adid;
    }


    public String getAndroidID() {

        PokerLog.i("===== AndroidNative", "getAndroidID");

        // Reads the per-device secure setting through the application's content resolver. A null
        // result becomes an empty string, like the other ID getters.
        String androidId = Settings.Secure.getString(m_activity.getApplication().getContentResolver(),
                Settings.Secure.ANDROID_ID);

        if (androidId == null) {
            androidId = "";
        }

        return androidId;

    }


    /**
     * Same contract as getGoogleAdID, but for the ID assigned by Adjust.
     */
    public String getAdjustID() {
        String sadid = null;

        PokerLog.i("===== AndroidNative", "getAdjustID");

        sadid = m_sADID;

        if (sadid == null) {
            sadid = "";
        }

        return sadid;
    }


    /**
     * Asks Firebase for the current messaging token, and the result arrives later on the listener.
     * Only a successful task reaches native code; a failure is logged and dropped without any
     * callback.
     */
    public void RequestFirebaseToken()
    {
        try
        {

            FirebaseMessaging.getInstance().getToken().addOnCompleteListener(
                new OnCompleteListener<String>() {
                    @Override
                    public void onComplete(@NonNull final Task<String> tokenTask) {
                        if (!tokenTask.isSuccessful()) {
                            PokerLog.i("===== Android FCM registration", "token failed");
                            return;
                        }


                        final String sToken = tokenTask.getResult();

                        PokerLog.i("===== Android FCM registration is", sToken);

                        // Runs inside the completion listener, after RequestFirebaseToken has
                        // already returned to its caller.
                        cppOnProcessFirebaseToken(sToken);

                    }
                }
            );

        }
        catch (Exception e) {
            e.printStackTrace();
            PokerLog.i("===== Android FCM registration", "exception");
        }
    }


    /**
     * The advertising ID lookup blocks, so it runs on its own thread and reports through
     * cppOnProcessAdvertisingId instead of returning a value.
     */
    public void RequestAdvertisingInfo()
    {
        new Thread(new Runnable() {
            @Override
            public void run() {
                AdvertisingIdClient.Info adInfo = null;
                try {
                    // Any of the three caught failures leaves adInfo null.
                    adInfo = AdvertisingIdClient.getAdvertisingIdInfo(m_activity.getApplicationContext());
                } catch (GooglePlayServicesNotAvailableException e) {
                    PokerLog.i("===== Android AdvertisingInfo", "GooglePlayServicesNotAvailableException");
                    e.printStackTrace();
                } catch (GooglePlayServicesRepairableException e) {
                    PokerLog.i("===== Android AdvertisingInfo", "GooglePlayServicesRepairableException");
                    e.printStackTrace();
                } catch (IOException e) {
                    PokerLog.i("===== Android AdvertisingInfo", "IOException");
                    e.printStackTrace();
                }

                try
                {
                    // With adInfo null this throws a NullPointerException, which is caught below,
                    // so native code hears about the ID only when the lookup succeeded.
                    final String id = adInfo.getId();

                    PokerLog.i("===== Android AdvertisingInfo id is", id);

                    cppOnProcessAdvertisingId(id);

                }
                catch (NullPointerException e)
                {
                    PokerLog.i("===== Android AdvertisingInfo", "NullPointerException");
                    e.printStackTrace();
                }

            }
        }).start();

    }

    public void SetEmarsysContactFieldValue(String sEmail)
    {
        try
        {
            Log.i("===== AndroidNative emarsys contact field is", sEmail);

            // The email is passed on as the contact identifier without any check, so a null or
            // empty value goes through unchanged.
            Emarsys.setContact(sEmail);

        }
        catch (Exception e) {
            Log.i("===== AndroidNative emarsys contact field", "Exception");
            e.printStackTrace();
        }
    }


    public void SetBatchUserID(String sUserID)
    {
        try
        {
            Log.i("===== AndroidNative batch username is", sUserID);

            // Null and empty both clear the stored identifier, so passing an empty string removes
            // the current user ID.
            if( (sUserID == null) || (sUserID.isEmpty()) ) {
                Log.i("===== AndroidNative batch username", "Reset");
                Batch.User.editor().setIdentifier(null).save();
            }
            else {
                Log.i("===== AndroidNative batch username", "Set");
                Batch.User.editor().setIdentifier(sUserID).save();
            }

        }
        catch (Exception e) {
            Log.i("===== AndroidNative batch username", "Exception");
            e.printStackTrace();
        }
    }


    /**
     * bUseEnableDisableMethods picks the mechanism. True switches the whole Adjust SDK on or off.
     * False leaves it running and only records the measurement consent given by bEnable.
     */
    public void SetAdjustEnabled(boolean bEnable, boolean bUseEnableDisableMethods)
    {
        try
        {
            Log.i("===== AndroidNative adjust enabled is", bEnable ? "true":"false");

            if (bUseEnableDisableMethods) {
                if (bEnable) {
                    Adjust.enable();
                }
                else{
                    Adjust.disable();
                }
            }
            else{
                Adjust.trackMeasurementConsent(bEnable);
            }

        }
        catch (Exception e) {
            Log.i("===== AndroidNative adjust enabled", "Exception");
            e.printStackTrace();
        }
    }


    public void SetBatchEnabled(boolean bEnable)
    {
        try
        {
            Log.i("===== AndroidNative batch enabled is", bEnable ? "true":"false");

            // Opting in is followed by onStart with the current activity, while opting out needs
            // only the application context.
            if(bEnable){
                Batch.optIn(m_activity.getApplicationContext());
                Batch.onStart(m_activity);
            }
            else
                Batch.optOut(m_activity.getApplicationContext());

        }
        catch (Exception e) {
            Log.i("===== AndroidNative batch enabled", "Exception");
            e.printStackTrace();
        }
    }


    public void SetSalesforceContactKey(String sContactKey)
    {
        try
        {
            Log.i("===== AndroidNative salesforce", "contact key");

            // The profile ID is set inside the callback that the SDK invokes with its instance. It
            // takes effect once that callback runs, not necessarily before this method returns.
            SFMCSdk.Companion.requestSdk(
                sdk -> {
                    sdk.getIdentity().setProfileId(sContactKey);
                }
            );
        }
        catch (Exception e) {
            Log.i("===== AndroidNative salesforce contactkey", "Exception");
            e.printStackTrace();
        }
    }


    public void TrackBatchEvent(String sEventName, String sEventLabel)
    {

        try
        {
            Log.i("===== AndroidNative track event", "batch");

            // The event name and label go to the library unchanged.
            Batch.User.trackEvent(sEventName, sEventLabel);

        }
        catch (Exception e) {
            Log.i("===== AndroidNative track batch event", "Exception");
            e.printStackTrace();
        }

    }

    public void TrackBatchAttribute(String attributeKey, String attributeValue)
    {
        try
        {
            Log.i("===== AndroidNative track attribute", "batch");

            // Each call sets one key and saves at once, so sending several attributes means one
            // save per attribute.
            Batch.User.editor().setAttribute(attributeKey, attributeValue).save();
        }
        catch (Exception e) {
            Log.i("===== AndroidNative track batch attribute", "Exception");
            e.printStackTrace();
        }
    }


    public void TrackAdjustEvent(String eventToken)
    {
        try
        {
            Log.i("===== AndroidNative track event", "adjust");

            // Tracks a bare event identified only by its token, with no revenue or parameters.
            AdjustEvent adjustEvent = new AdjustEvent(eventToken);
            Adjust.trackEvent(adjustEvent);

        }
        catch (Exception e) {
            Log.i("===== AndroidNative track adjust event", "Exception");
            e.printStackTrace();
        }

    }

    /**
     * Builds one event from all the options: revenue only when hasValue is true, then each
     * callback entry and each partner entry, and tracks it once. A null map throws inside the try,
     * so the whole event is dropped and only logged.
     */
    public void TrackAdjustParamEvent(String eventToken, boolean hasValue, String currency, double amount,
        Map<String, String> paramsCallback, Map<String, String> paramsPartner)
    {
        try
        {
            Log.i("===== AndroidNative TrackAdjustParamEvent", "adjust");

            AdjustEvent adjustEvent = new AdjustEvent(eventToken);

            if(hasValue) {
                // amount and currency are ignored when hasValue is false, so a zero revenue is
                // recorded only when sent with hasValue true.
                adjustEvent.setRevenue(amount, currency);
            }

            for(Map.Entry<String,String> entry : paramsCallback.entrySet() ) {
                adjustEvent.addCallbackParameter(entry.getKey(), entry.getValue());
            }

            for(Map.Entry<String,String> entry : paramsPartner.entrySet() ) {
                adjustEvent.addPartnerParameter(entry.getKey(), entry.getValue());
            }

            Adjust.trackEvent(adjustEvent);

        }
        catch (Exception e) {
            Log.i("===== AndroidNative TrackAdjustParamEvent", "Exception");
            e.printStackTrace();
        }

    }


    public void TrackAdjustRevenueEvent(String eventToken, String currency, double amount)
    {
        try
        {
            Log.i("===== AndroidNative TrackAdjustRevenueEvent", "adjust");

            AdjustEvent adjustEvent = new AdjustEvent(eventToken);

            // Revenue is attached on every call, even when amount is zero.
            adjustEvent.setRevenue(amount, currency);

            Adjust.trackEvent(adjustEvent);

        }
        catch (Exception e) {
            Log.i("===== AndroidNative TrackAdjustCallbackEvent", "Exception");
            e.printStackTrace();
        }

    }


    public void TrackAdjustCallbackEvent(String eventToken, Map<String, String> params)
    {
        try
        {
            Log.i("===== AndroidNative TrackAdjustCallbackEvent", "adjust");

            AdjustEvent adjustEvent = new AdjustEvent(eventToken);

            // Each map entry becomes one callback parameter. An empty map gives a plain event, the
            // same as TrackAdjustEvent.
            for(Map.Entry<String,String> entry: params.entrySet() ) {
                adjustEvent.addCallbackParameter(entry.getKey(),entry.getValue());
            }

            Adjust.trackEvent(adjustEvent);

        }
        catch (Exception e) {
            Log.i("===== AndroidNative TrackAdjustCallbackEvent", "Exception");
            e.printStackTrace();
        }

    }


    public void TrackAdjustPartnerEvent(String eventToken, Map<String, String> params)
    {
        try
        {
            Log.i("===== AndroidNative TrackAdjustPartnerEvent", "adjust");

            AdjustEvent adjustEvent = new AdjustEvent(eventToken);

            // Same as TrackAdjustCallbackEvent, except the entries become partner parameters.
            for(Map.Entry<String,String> entry: params.entrySet() ) {
                adjustEvent.addPartnerParameter(entry.getKey(),entry.getValue());
            }

            Adjust.trackEvent(adjustEvent);

        }
        catch (Exception e) {
            Log.i("===== AndroidNative TrackAdjustPartnerEvent", "Exception");
            e.printStackTrace();
        }

    }


    /**
     * Merges three maps of string values into one typed parameter map, then logs a single
     * AppsFlyer event with it.
     */
    public void TrackAppsFlyerEvent(String sEventName, String userID, String currencyCode, Map<String, String> stringParams, Map<String, String> doubleParams, Map<String, String> booleanParams)
    {

        try
        {
            Log.i("===== AndroidNative TrackAppsFlyerEvent", "appsflyer");

            // The maps are applied in the order string, double, boolean. A key that appears in
            // more than one map ends up with its boolean value if present, otherwise its double
            // value.
            Map<String, Object> parameters = new HashMap<String, Object>();

            for(Map.Entry<String,String> entry : stringParams.entrySet()) {
                String key = entry.getKey();
                String valueString = entry.getValue();

                parameters.put(key, valueString);
            }

            for(Map.Entry<String,String> entry : doubleParams.entrySet()) {
                String key = entry.getKey();
                String valueString = entry.getValue();

                // A value such as 2.5 becomes the double 2.5. A non-numeric string throws
                // NumberFormatException, which is caught below, and no event is logged at all.
                double valueDouble = Double.parseDouble(valueString);
                parameters.put(key, valueDouble);
            }

            for(Map.Entry<String,String> entry : booleanParams.entrySet()) {
                String key = entry.getKey();
                String valueString = entry.getValue();

                // Only true, in any letter case, gives true: TRUE gives true, while yes, 1 or null
                // all give false.
                boolean valueBoolean = Boolean.parseBoolean(valueString);
                parameters.put(key, valueBoolean);
            }

            // The customer ID and the currency are set on the shared library instance before
            // logging. Each is skipped when null or empty, so this method never clears them.
            if (userID != null && !userID.isEmpty()) {
                AppsFlyerLib.getInstance().setCustomerUserId(userID);
            }

            if (currencyCode != null && !currencyCode.isEmpty()) {
                AppsFlyerLib.getInstance().setCurrencyCode(currencyCode);
            }

            if (AppsFlyerLib.getInstance() != null){
                AppsFlyerLib.getInstance().logEvent(m_activity.getApplicationContext(), sEventName, parameters);
            }

        }
        catch (Exception e) {
            Log.i("===== AndroidNative TrackAppsFlyerEvent", "Exception");
            e.printStackTrace();
        }
    }


    ////////////////////////////////////////////////////////////////////////////////////////////////

    private native void cppOnProcessFirebaseToken(String sToken);

    private native void cppOnProcessAdvertisingId(String adid);

    ////////////////////////////////////////////////////////////////////////////////////////////////

    public static native void cppNotifyUserToEnableSocialMediaAccessPermission();
    public static native void cppEnableWriteToExternalStorage(final String sSocialMediaTempImagePath);
    /**
     * Sends the URL kept by ShareSocialMediaImage to native code again. It does nothing when no
     * share was started or when the last attempt already reset the field to empty.
     */
    public static void startSocialMediaShare()
    {
        try
        {
            if (m_sShareURL != null && !m_sShareURL.isEmpty())
            {
                cppEnableWriteToExternalStorage(m_sShareURL);
            }

        }
        catch (Exception e) {
            Log.i("===== AndroidNative start social media", "Exception");
            e.printStackTrace();
        }
    }

    /**
     * Null or empty URLs are ignored. Otherwise the custom tab is launched on the UI thread, and
     * any launch failure is only printed.
     */
    public void openOAuthCustomTab(final String url) {
        if(url == null || url.isEmpty())
            return;

        Log.i("===== AndroidNative", "openOAuthCustomTab");

        m_activity.runOnUiThread(
            new Runnable() {
                public void run() {
                    try
                    {
                        CustomTabsIntent customTabsIntent = new CustomTabsIntent.Builder().build();
                        customTabsIntent.launchUrl(m_activity, Uri.parse(url));
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                    }
                }
            });
    }

    /**
     * Static, so it can be called without an instance; it forwards straight to the native handler.
     */
    public static void notifyUserToEnableSocialMediaAccessPermission(){
        Log.i("===== AndroidNative notifyUserToEnableSocialMediaAccessPermission", "called");
        cppNotifyUserToEnableSocialMediaAccessPermission();
    }

    /**
     * Downloads the image at sShareURL on a worker thread, inserts it into the shared images
     * collection as a JPEG, and opens a share chooser for it.
     */
    public void ShareSocialMediaImage(final String sShareURL) {

        // Kept so that startSocialMediaShare can send it again if this attempt does not finish.
        m_sShareURL = sShareURL;

        Thread shareSocialMediaImageThread = new Thread(new Runnable() {
            @Override
            public void run() {

                try
                {
                    // An empty URL ends the thread before the field is reset, so m_sShareURL keeps
                    // the value assigned just above.
                    if(sShareURL == null  || sShareURL.isEmpty()) {
                        Log.i("===== AndroidNative social media file path", "Empty");
                        return;
                    }

                    Log.i("===== AndroidNative social media url is: ", sShareURL);

                    URL url = new URL(sShareURL);
                    // An unreachable URL throws here and jumps to the outer catch, leaving
                    // m_sShareURL set so startSocialMediaShare can resend it.
                    InputStream in = url.openConnection().getInputStream();
                    Bitmap bmp = BitmapFactory.decodeStream(in);
                    in.close();
                    // A stream that does not decode gives a null bitmap. No gallery entry is made
                    // and nothing is shared, but the field is still reset below.
                    if (bmp != null) {

                        // Save image into gallery
                        String sTitle = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
                        // The title uses the pattern yyyyMMdd_HHmmss, so each entry is named by
                        // its local save time down to the second.
                        ContentValues values = new ContentValues();
                        values.put(MediaStore.Images.Media.TITLE, sTitle);
                        values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
                        Uri uri = m_activity.getApplicationContext().getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
                        OutputStream outputStream = null;

                        Log.i("===== AndroidNative social media bitmap uri is", String.valueOf(uri));

                        try {
                            outputStream = m_activity.getApplicationContext().getContentResolver().openOutputStream(uri);

                            // Quality 100 is the top JPEG setting. A false return is turned into
                            // an exception so that the cleanup path below runs.
                            if(bmp.compress(Bitmap.CompressFormat.JPEG, 100, outputStream)) {
                                Log.i("===== AndroidNative social media bitmap", "saved");
                            }
                            else {
                                Log.i("===== AndroidNative social media bitmap", "not saved");
                                throw new IOException("bitmap not saved");
                            }

                            outputStream.close();
                            outputStream = null;
                        } catch (Exception e) {
                            Log.i("===== AndroidNative social media", "Exception");
                            e.printStackTrace();
                            // Nothing whole was written: close the stream, drop the gallery entry
                            // and share nothing.
                            try {
                                if (outputStream != null) {
                                    outputStream.close();
                                }
                                if (uri != null) {
                                    m_activity.getApplicationContext().getContentResolver().delete(uri, null, null);
                                }
                            } catch (Exception e1) {
                                e1.printStackTrace();
                            }
                            // Clearing uri is what stops the share intent below from being sent.
                            uri = null;
                        }

                        // Show share image intent
                        if (uri != null) {

                            // The chooser receives the content URI of the saved gallery entry, not
                            // the original web URL.
                            Intent share = new Intent();
                            share.setAction(Intent.ACTION_SEND);
                            share.setType("image/*");
                            share.putExtra(Intent.EXTRA_STREAM, uri);
                            m_activity.startActivity(Intent.createChooser(share, ""));
                        }

                    }

                    // Reached after every attempt that got past the download, successful or not,
                    // which stops startSocialMediaShare from resending the URL.
                    m_sShareURL = "";
                }
                catch (Exception e) {
                    Log.i("===== AndroidNative social media", "Exception");
                    e.printStackTrace();
                }
            }
        });

        shareSocialMediaImageThread.start();

    }

    /**
     * First calls LocationHelper.goToAppSettings, then opens this app's system details screen
     * through a settings intent built from the package name.
     */
    public void GoToAppSettings() {

        LocationHelper.goToAppSettings();

        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.fromParts("package", m_activity.getPackageName(), null));

        m_activity.startActivity(intent);
    }

}
