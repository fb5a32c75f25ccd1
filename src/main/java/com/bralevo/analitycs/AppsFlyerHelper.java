/*
 * Starts AppsFlyer when config enables it, turns its conversion data into JSON for ScreenUtils,
 * and forwards events and a customer id. The conversion listener works in one of two modes, chosen
 * per callback by a config flag. A placeholder mode maps selected fields onto a fixed set of
 * "{app:...}" keys and saves them. A copy mode copies every attribute and delivers it only once
 * the Qt application has started. Two static JSON objects hold these results between callbacks,
 * and setQtApplicationStarted completes the hand-off when data arrived first. setMainActivity must
 * run before the tracking methods.
 */
package com.bralevo.analitycs;

import android.app.Activity;

import com.appsflyer.AppsFlyerConversionListener;
import com.appsflyer.AppsFlyerLib;
import com.bralevo.PokerLog;
import com.bralevo.platform.ScreenUtils;
import com.bralevo.xmlParser.JavaXMLParser;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import org.json.JSONObject;

public class AppsFlyerHelper {
    final private static String TAG = "[AppsFlyer]";
    /**
     * Copy-mode result holding every conversion attribute until the Qt application is marked
     * started; stays null unless one of the two copy flags is on.
     */
    private static JSONObject m_conversionDataJSONObject = null;
    /**
     * Placeholder-mode result, created once with all nine keys set to empty and then overwritten
     * field by field; it persists across callbacks within the process.
     */
    private static JSONObject m_appsFlyerEntainJSONData = null;


    /**
     * Set only through setQtApplicationStarted; copy-mode data is forwarded only while it is true.
     */
    private static boolean m_bQtApllicationStarted = false;

    /**
     * Supplies the context for init, start and both trackEvent overloads; trackEvent calls made
     * before setMainActivity hit their catch and log a failure.
     */
    private static Activity m_activity ;

    public static void setMainActivity(Activity activity){
        PokerLog.i(TAG,"AppsFlyerHelper setMainActivity");
        AppsFlyerHelper.m_activity = activity;


        boolean isAppsFlyerEnabled = JavaXMLParser.getInstance().GetXMLValueAsBool("appsflyer.on");
        // AppsFlyer starts only when the on flag is set and the Android dev key is non-empty;
        // otherwise the listener is never registered and no conversion data arrives.
        if(isAppsFlyerEnabled == true){

            String sAppsFlyerDevKey = JavaXMLParser.getInstance().GetXMLValueAsString("appsflyer.devkey.android");
            if(sAppsFlyerDevKey.isEmpty()== false) {
                PokerLog.i(TAG,"AppsFlyerHelper dev key is not empty");

                // onConversionDataSuccess is executed when the conversion data from AppsFlyer servers gets returned to the device for import and usage.
                AppsFlyerConversionListener conversionListener = new AppsFlyerConversionListener() {

                    @Override
                    public void onConversionDataSuccess(Map<String, Object> conversionData) {
                        try{
                            // The mode is re-read from config on every callback; with this flag
                            // on, the copy-mode branch is skipped entirely.
                            boolean isEntainSpecificEvents = JavaXMLParser.getInstance().GetXMLValueAsBool("appsflyer.Entain.specific.events");
                            if(isEntainSpecificEvents == true){
                                // When ScreenUtils returns a non-empty saved string, this callback
                                // only logs and changes nothing.
                                String savedEntainAppsflyerData = ScreenUtils.getInstance().getEntainAppsflyerData();
                                for( String attrName : conversionData.keySet() )
                                {
                                    PokerLog.i(TAG ,"AppsFlyerHelper onConversionDataSuccess attribute: " + attrName + " = " + conversionData.get(attrName));
                                }

                                if(savedEntainAppsflyerData != null){
                                    PokerLog.i(TAG, "AppsFlyerHelper current appsflyer data is: " + savedEntainAppsflyerData);
                                }
                                if(savedEntainAppsflyerData == null || savedEntainAppsflyerData.isEmpty() == true){

                                    // Only logs the install type. If af_status is missing,
                                    // requireNonNull throws, the outer catch prints it, and
                                    // nothing is saved on this callback.
                                    if (Objects.requireNonNull(conversionData.get("af_status")).toString().equals("Non-organic")) {
                                        PokerLog.i(TAG, "AppsFlyerHelper onConversionDataSuccess non-organic install");
                                    } else {
                                        PokerLog.i(TAG, "AppsFlyerHelper onConversionDataSuccess organic install");
                                    }

                                    // Creating all keys up front means the saved JSON always holds
                                    // the full key set, with empty strings for fields the data
                                    // lacked.
                                    if(m_appsFlyerEntainJSONData == null){
                                        m_appsFlyerEntainJSONData = new JSONObject();
                                        m_appsFlyerEntainJSONData.put("{app:wm}", "");
                                        m_appsFlyerEntainJSONData.put("{app:invId}", "");
                                        m_appsFlyerEntainJSONData.put("{app:promoID}", "");
                                        m_appsFlyerEntainJSONData.put("{app:bonusCode}", "");
                                        m_appsFlyerEntainJSONData.put("{app:btag}", "");
                                        m_appsFlyerEntainJSONData.put("{app:tdpeh}", "");
                                        m_appsFlyerEntainJSONData.put("{app:deepLink}", "");
                                        m_appsFlyerEntainJSONData.put("{app:campaignName}", "");
                                        m_appsFlyerEntainJSONData.put("{app:mediaSource}", "");
                                    }

                                    // Each af_sub value that is present is stored as its string
                                    // form under a fixed key: af_sub1 to wm, af_sub5 to invId,
                                    // af_sub6 to promoID, af_sub7 to bonusCode, af_sub2 to btag
                                    // and af_sub4 to tdpeh.
                                    if(conversionData.get("af_sub1")!= null) {
                                        String conversionDataString = conversionData.get("af_sub1").toString();
                                        m_appsFlyerEntainJSONData.put("{app:wm}", conversionDataString);
                                    }

                                    if(conversionData.get("af_sub5")!= null) {
                                        String conversionDataString = conversionData.get("af_sub5").toString();
                                        m_appsFlyerEntainJSONData.put("{app:invId}", conversionDataString);
                                    }

                                    if(conversionData.get("af_sub6")!= null) {
                                        String conversionDataString = conversionData.get("af_sub6").toString();
                                        m_appsFlyerEntainJSONData.put("{app:promoID}", conversionDataString);
                                    }
                                    if(conversionData.get("af_sub7")!= null) {
                                        String conversionDataString = conversionData.get("af_sub7").toString();
                                        m_appsFlyerEntainJSONData.put("{app:bonusCode}", conversionDataString);
                                    }

                                    if(conversionData.get("af_sub2")!= null) {
                                        String conversionDataString = conversionData.get("af_sub2").toString();
                                        m_appsFlyerEntainJSONData.put("{app:btag}", conversionDataString);
                                    }
                                    if(conversionData.get("af_sub4")!= null) {
                                        String conversionDataString = conversionData.get("af_sub4").toString();
                                        m_appsFlyerEntainJSONData.put("{app:tdpeh}", conversionDataString);
                                    }
                                    // The deep link is af_dp with url appended when present. For
                                    // example, af_dp "a" and url "b" store "a&url=b". Without
                                    // af_dp, url alone is ignored.
                                    if(conversionData.get("af_dp")!= null) {
                                        String conversionDataString = conversionData.get("af_dp").toString();

                                        if(conversionData.get("url")!= null) {
                                            conversionDataString = conversionDataString + "&url=" + conversionData.get("url").toString();
                                        }
                                        m_appsFlyerEntainJSONData.put("{app:deepLink}", conversionDataString);
                                    }
                                    // The campaign is read after the af_sub and af_dp fields, so
                                    // usable campaign parts overwrite the wm, btag, tdpeh and
                                    // deepLink values set above. A campaign without the separator
                                    // is stored whole as campaignName instead.
                                    if(conversionData.get("campaign")!= null) {
                                        String conversionDataString = conversionData.get("campaign").toString();
                                        boolean isCampaignConcatenated = conversionDataString.contains("@@@");
                                        if(isCampaignConcatenated){
                                            // {app:wm}@@@{app:btag}@@@{app:tdpeh}@@@{app:scheme}@@@{app:url}
                                            String[] campaignStringArray = conversionDataString.split("@@@");
                                            if(campaignStringArray.length >= 5) {
                                                // A part whose lowercase form contains the
                                                // placeholder word is skipped, and the earlier value
                                                // stays. For example, "{WMID}@@@b1@@@t1@@@s@@@p"
                                                // keeps the wm value from af_sub1, while btag
                                                // becomes "b1".
                                                if (campaignStringArray[0].toLowerCase().contains("wmid") == false) {
                                                    m_appsFlyerEntainJSONData.put("{app:wm}", campaignStringArray[0]);
                                                }
                                                if (campaignStringArray[1].toLowerCase().contains("btag") == false) {
                                                    m_appsFlyerEntainJSONData.put("{app:btag}", campaignStringArray[1]);
                                                }
                                                if (campaignStringArray[2].toLowerCase().contains("tdpeh") == false) {
                                                    m_appsFlyerEntainJSONData.put("{app:tdpeh}", campaignStringArray[2]);
                                                }
                                                // Part four is checked for "scheme" and part five
                                                // for "url". Example: "7@@@b1@@@t1@@@app@@@home"
                                                // gives wm "7", btag "b1", tdpeh "t1" and deepLink
                                                // "navigation?scheme=app&url=home".
                                                if (campaignStringArray[3].toLowerCase().contains("scheme") == false &&
                                                campaignStringArray[4].toLowerCase().contains("url") == false) {

                                                    // Both parts must pass. A scheme part containing
                                                    // "scheme" or a url part containing "url" leaves the
                                                    // deep link unchanged. For example,
                                                    // "7@@@b1@@@t1@@@app@@@myurl" writes nothing here,
                                                    // because "myurl" contains "url".
                                                    String schemeString = "navigation?scheme=" + campaignStringArray[3] + "&url=" + campaignStringArray[4];

                                                    m_appsFlyerEntainJSONData.put("{app:deepLink}", schemeString);
                                                }
                                            }
                                        }else {
                                            m_appsFlyerEntainJSONData.put("{app:campaignName}", conversionDataString);
                                        }
                                    }
                                    if(conversionData.get("media_source")!= null) {
                                        String conversionDataString = conversionData.get("media_source").toString();
                                        m_appsFlyerEntainJSONData.put("{app:mediaSource}", conversionDataString);
                                    }

                                    PokerLog.i(TAG,"AppsFlyerHelper onConversionDataSuccess json: " +  m_appsFlyerEntainJSONData.toString());
                                    ScreenUtils.getInstance().setEntainAppsflyerData(m_appsFlyerEntainJSONData.toString());
                                }
                            } else {
                                // Copy mode collects attributes only when one of these two flags
                                // is on; with both off, the loop below only logs each attribute.
                                boolean isBetclic = JavaXMLParser.getInstance().GetXMLValueAsBool("appsflyer.betclic.send.params.to.web.page");
                                boolean isbet365 = JavaXMLParser.getInstance().GetXMLValueAsBool("appsflyer.bet365.send.affiliate.id");

                                if(isBetclic == true || isbet365 == true) {
                                    if (m_conversionDataJSONObject == null) {
                                        m_conversionDataJSONObject = new JSONObject();
                                    }
                                }
                                for( String attrName : conversionData.keySet() )
                                {
                                    PokerLog.i(TAG,"AppsFlyerHelper onConversionDataSuccess attribute: " + attrName + " = " + conversionData.get(attrName));

                                    if(isBetclic == true || isbet365 == true) {
                                        // Each attribute is copied under its own key. org.json
                                        // removes the key when the value is null, and later
                                        // callbacks overwrite earlier values in the same object.
                                        m_conversionDataJSONObject.put(attrName, conversionData.get(attrName));
                                        if (conversionData.get(attrName) != null) {
                                            // The type logging covers String, Boolean and Integer
                                            // only; values of other types are still copied but not
                                            // logged a second time.
                                            if (conversionData.get(attrName).getClass().getSimpleName().equals("String")) {
                                                PokerLog.i(TAG, "AppsFlyerHelper onConversionDataSuccess string: " + conversionData.get(attrName));
                                            } else if (conversionData.get(attrName).getClass().getSimpleName().equals("Boolean")) {
                                                PokerLog.i(TAG, "AppsFlyerHelper onConversionDataSuccess boolean: " + conversionData.get(attrName));
                                            } else if (conversionData.get(attrName).getClass().getSimpleName().equals("Integer")) {
                                                PokerLog.i(TAG, "AppsFlyerHelper onConversionDataSuccess integer: " + conversionData.get(attrName));
                                            }
                                        }
                                    }
                                }

                                if(isBetclic == true || isbet365 == true) {
                                    // Delivery happens here only when the Qt application has
                                    // already started; otherwise the object waits in the static
                                    // field for setQtApplicationStarted.
                                    if (m_bQtApllicationStarted == true && m_conversionDataJSONObject != null) { // QTApplication started
                                        ScreenUtils.getInstance().setAppsFlyerJSONData(m_conversionDataJSONObject.toString());
                                        PokerLog.i(TAG, "AppsFlyerHelper onConversionDataSuccess json: " + m_conversionDataJSONObject.toString());
                                    }
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    // onConversionDataFail is executed when the conversion data from AppsFlyer servers fails to return to the device.
                    @Override
                    public void onConversionDataFail(String errorMessage) {
                        PokerLog.i(TAG,"AppsFlyerHelper error getting conversion data: " +  errorMessage);
                        boolean isEntainSpecificEvents = JavaXMLParser.getInstance().GetXMLValueAsBool("appsflyer.Entain.specific.events");

                        // The placeholder JSON is saved on failure only if an earlier successful
                        // callback built it; on a first-time failure it is null and nothing is
                        // saved.
                        if(m_appsFlyerEntainJSONData != null && isEntainSpecificEvents){
                            ScreenUtils.getInstance().setEntainAppsflyerData(m_appsFlyerEntainJSONData.toString());
                        }

                    }

                    // onAppOpenAttribution is executed when deep link data is not null, and import of conversion data is disabled.
                    @Override
                    public void onAppOpenAttribution(Map<String, String> attrributionData) {
                        // Only logs the deep-link attributes; nothing is stored or forwarded.
                        for( String attrName : attrributionData.keySet() )
                        {
                            String attrValue = attrributionData.get(attrName) ;
                            PokerLog.i(TAG ,"AppsFlyerHelper attribute: " + attrName + " = " + attrValue);
                        }
                    }
                    // onAttributionFailure executed when the application has failed to receive deep link data.
                    @Override
                    public void onAttributionFailure(String errorMessage) {
                        PokerLog.i(TAG, "AppsFlyerHelper error onAttributionFailure : " +  errorMessage);
                    }
                };

                try{
                    PokerLog.i(TAG ,"AppsFlyerHelper start initialization");
                    // init registers the listener with the dev key, and start begins tracking; an
                    // exception from either, including a null activity, is logged as an
                    // initialization failure.
                    AppsFlyerLib.getInstance().init(sAppsFlyerDevKey, conversionListener, m_activity.getApplicationContext());
                    AppsFlyerLib.getInstance().start(m_activity.getApplication());
                }catch (Exception e){
                    PokerLog.i(TAG,"AppsFlyerHelper initialization failed");
                    e.printStackTrace();
                }
            }
            else {
                PokerLog.i(TAG,"AppsFlyerHelper dev key is empty");
            }

        }
    }
    /**
     * Second half of the copy-mode hand-off: whichever of this call and the conversion callback
     * comes second delivers the JSON. For example, data arrives first and is held, and a later
     * call with true sends it. Passing false only stops later callbacks from sending.
     */
    public static void setQtApplicationStarted(boolean isAppStarted){
        m_bQtApllicationStarted = isAppStarted;
        if(m_bQtApllicationStarted == true && m_conversionDataJSONObject != null) { // QTApplication started
            ScreenUtils.getInstance().setAppsFlyerJSONData(m_conversionDataJSONObject.toString());
            PokerLog.i(TAG,"AppsFlyerHelper setQtApplicationStarted onConversionDataSuccess json: " + m_conversionDataJSONObject.toString());
        }
    }
    /**
     * Logs the event with an empty value map, using the context of the stored activity.
     */
    public static void trackEvent(String eventName){
        PokerLog.i(TAG ,"AppsFlyerHelper trackEvent:" + eventName);
        try{
            Map<String, Object> eventValues = new HashMap<String, Object>();
            AppsFlyerLib.getInstance().logEvent(m_activity.getApplicationContext(), eventName, eventValues);
        }catch (Exception e){
            PokerLog.i(TAG ,"AppsFlyerHelper trackEvent failed: " + eventName);
            e.printStackTrace();
        }
    }

    /**
     * Only writes a log line; nothing is sent to AppsFlyer.
     */
    public static void trackScreen(String screenName){
        PokerLog.i(TAG ,"AppsFlyerHelper trackScreen: " + screenName);
    }

    /**
     * paramsMap must be non-null, since the log line before the try reads it. The String values
     * are copied into an Object map because logEvent takes Map<String, Object>.
     */
    public static void trackEvent(String eventName,Map<String, String> paramsMap){
        PokerLog.i(TAG ,"AppsFlyerHelper trackEventWithParam: " + eventName);
        PokerLog.i(TAG ,"AppsFlyerHelper trackEventWithParam: " + paramsMap.toString());
        try{
            Map<String, Object> eventValues = new HashMap<String, Object>();
            for(Map.Entry<String, String> entry : paramsMap.entrySet()) {
                eventValues.put(entry.getKey(), entry.getValue());
            }
            AppsFlyerLib.getInstance().logEvent(m_activity.getApplicationContext(), eventName, eventValues);
        }catch (Exception e){
            PokerLog.i(TAG ,"AppsFlyerHelper trackEvent with param failed: " + eventName);
            e.printStackTrace();
        }
    }

    /**
     * Does not read the stored activity, so it can run before setMainActivity, though it does not
     * check that AppsFlyer was started.
     */
    public static void setCustomerId(String customerId){
        PokerLog.i(TAG ,"AppsFlyerHelper setCustomerId: " + customerId);
        try{
            AppsFlyerLib.getInstance().setCustomerUserId(customerId);
        }catch (Exception e){
            PokerLog.i(TAG ,"AppsFlyerHelper setCustomerId failed: " + customerId);
            e.printStackTrace();
        }
    }

}
