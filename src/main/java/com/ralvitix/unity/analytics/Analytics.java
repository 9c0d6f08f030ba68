/*
 * Bridges Unity calls to the GuruAnalytics singleton. init builds the instance on the UI thread of
 * the Unity activity, which getActivity finds by reflection, and the static setters, getters and
 * logEvent overloads then forward to GuruAnalytics.Companion.getINSTANCE(). The serial upload
 * choice is kept in volatile static fields so that a setting made before, during or after build
 * still reaches the library. JSON params are copied into a map, the two tch_ad_rev_roas event
 * names get their value raised to a floor, and problems are logged as tch_error events. Library
 * event callbacks become JSON strings sent to Unity through UnityCallbacks when error logging is
 * enabled.
 */
package com.ralvitix.unity.analytics;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import guru.core.analytics.GuruAnalytics;
import guru.core.analytics.data.db.model.EventStatistic;
import guru.core.analytics.data.model.AnalyticsOptions;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.json.JSONObject;

/**
 * 封装给Unity SDK接口调用的方法
 */
public class Analytics {
    private static final String TAG = "[ANA][GA]";
    public static final String VERSION = "1.13.1";

    /**
     * Values handed to the GuruAnalytics builder in init for batch limit, upload period,
     * start-upload delay and event expiry.
     */
    public static final int BatchLimit = 15;
    public static final long UploadPeriodInSeconds = 60L;
    public static final long StatUploadDelayInSeconds = 5L;
    public static final int EventExpiredInDays = 7;

    /**
     * Filled by getActivity after the first lookup that finds the activity, and not reset
     * afterwards.
     */
    private static Activity unityActivity = null;
    private static boolean enableErrorLog = false;

    /**
     * analyticsInitialized becomes true only after build succeeds. serialUploadConfigured records
     * that setSerialUpload was called at least once, so only then does init override the library
     * default. The fields are volatile because setSerialUpload may run on a different thread than
     * the UI-thread body of init.
     */
    private static volatile boolean analyticsInitialized = false;
    private static volatile boolean serialUploadEnabled = false;
    private static volatile boolean serialUploadConfigured = false;

    public static final String TCH_AD_RET_ROAS_001 = "tch_ad_rev_roas_001";
    public static final String TCH_AD_RET_ROAS_02 = "tch_ad_rev_roas_02";

    /**
     * Floors for the value param of tch_ad_rev_roas_001 and tch_ad_rev_roas_02 events, applied by
     * FixTchParams.
     */
    private static final double tch001Value = 0.01;
    private static final double tch02Value = 0.2;

    private static boolean isAvailable(){
        return true;
    }

    /**
     * Posts the builder setup to the UI thread and returns at once, so the instance may not be
     * built yet when Unity makes its next call. Outside the main process nothing is built. Any
     * exception during setup is logged and swallowed, which leaves analyticsInitialized false.
     */
    public static void init(String appId, String deviceInfo, String bundleId, boolean debug, String baseUrl,String uploadIpAddressStr, boolean useRepeatingWork,boolean useCronet, String sdkVersion){
        Log.d(TAG, "----- GuruAnalytics ["+VERSION+"] init" + " \t" +
                "debug:" + debug + "\t" +
                "bundleID:" + bundleId + "\t" +
                "useWorker:" + useRepeatingWork + "\t" +
                "guruSdkVersion:" + sdkVersion + " -----");
        // Requires the Unity activity: if getActivity returns null, the runOnUiThread call below
        // throws NullPointerException.
        Activity outerActivity = getActivity();
        // Assigned exactly once in each branch so it is effectively final and can be captured by
        // the Runnable. A null or empty sdkVersion becomes 0.0.0.
        String finalSDKVersion;
        if(IsEmptyString(sdkVersion)) {
            finalSDKVersion = "0.0.0";
        } else {
            finalSDKVersion = sdkVersion;
        }
        outerActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Context ctx = outerActivity.getBaseContext();
                // Setup runs only when ProcessUtils.isMainProcess reports true for this context.
                if (ProcessUtils.isMainProcess(ctx)) {
                    try {
                        GuruAnalytics.Builder builder = new GuruAnalytics.Builder(ctx, finalSDKVersion);
                        builder.setBatchLimit(Analytics.BatchLimit)
                                .setUploadPeriodInSeconds(Analytics.UploadPeriodInSeconds)
                                .setStartUploadDelayInSecond(Analytics.StatUploadDelayInSeconds)
                                .setEventExpiredInDays(Analytics.EventExpiredInDays)
                                .isDebug(debug)
                                .isPersistableLog(true)
                                .isInitPeriodicWork(useRepeatingWork)
                                .setEventHandlerCallback((code, data) -> {
                                    // Library callbacks go to OnEventCallback, which forwards them
                                    // to Unity only when error logging is enabled. Returning null
                                    // completes the value-returning lambda the builder takes.
                                    OnEventCallback(code, data);
                                    return null;
                                })
                                .setMainProcess(bundleId)
                                .setXAppId(appId)
                                .setXDeviceInfo(deviceInfo) ;

                        Log.d(TAG, "--- -> useCronet:[" + useCronet + "]");
                        if (useCronet) {
                            builder.isEnableCronet(true);
                        }

                        Log.d(TAG, "--- -> setBaseUrl:[" + baseUrl + "]");
                        if (!IsEmptyString(baseUrl)) {
                            builder.setUploadEventBaseUrl(baseUrl);
                        }

                        if (!IsEmptyString(uploadIpAddressStr)) {
                            // Comma-separated and not trimmed; for example "a,b" gives two
                            // entries, while a string of only commas such as "," splits to an
                            // empty array, which the size check below filters out.
                            List<String> uploadIpAddress = new ArrayList<String>(Arrays.asList(uploadIpAddressStr.split(",")));
                            if (uploadIpAddress.size() > 0) {
                                Log.d(TAG, "--- -> uploadIpAddress:[" + uploadIpAddressStr + "]");
                                builder.setUploadIpAddress(uploadIpAddress);
                            }
                        }
                        builder.setDnsMode(1);

                        // Only override the serial upload setting when it was set explicitly before init
                        if (Analytics.serialUploadConfigured) {
                            Log.d(TAG, "--- -> setSerialUpload:[" + Analytics.serialUploadEnabled + "]");
                            builder.setSerialUpload(Analytics.serialUploadEnabled);
                        }
                        builder.build();
                        // From here on, setSerialUpload forwards its value straight to the
                        // instance.
                        Analytics.analyticsInitialized = true;
                        // A setSerialUpload call made while build ran reached neither the builder
                        // nor the instance, so the setting is applied once more here.
                        if (Analytics.serialUploadConfigured) {
                            GuruAnalytics.Companion.getINSTANCE().setUseSerialUpload(Analytics.serialUploadEnabled);
                        }
                        Log.d(TAG, "--- Guru Analytics is init success ---");
                    } catch (Exception e) {
                        // After a failure analyticsInitialized stays false, so later
                        // setSerialUpload calls only record their value.
                        Log.d(TAG, e.toString());
                    }
                }
            }
        });


    }

    /**
     * Any exception from the instance call becomes an empty string, so Unity never sees the
     * exception.
     */
    public static String getConstUid() {
        try {
            return GuruAnalytics.Companion.getINSTANCE().getConstUid(getUnityContext());
        } catch (Exception e) {
            return "";
        }
    }

    public static String getUniqueUid() {
        try {
            return GuruAnalytics.Companion.getINSTANCE().getUniqueUid(getUnityContext());
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Unlike the uid getters, this has no try/catch, so an exception from the library reaches the
     * caller.
     */
    public static String getAuditSnapshot() {
        return GuruAnalytics.Companion.getINSTANCE().snapshotAnalyticsAudit();
    }

    public static void initCallback(String callbackGameObjectName, String callbackMethod) {
        UnityCallbacks.init(callbackGameObjectName, callbackMethod);
    }

    public static boolean isDebug() { return GuruAnalytics.Companion.getINSTANCE().isDebug(); }

    public static void setUid(String uid) {
        GuruAnalytics.Companion.getINSTANCE().setUid(uid);
        Log.d(TAG, " setUid:" + uid);
    }

    public static void setAdId(String adId) {
        GuruAnalytics.Companion.getINSTANCE().setAdId(adId);
        Log.d(TAG, " setAdId:" + adId);
    }

    public static void setFirebaseId(String firebaseId) {
        GuruAnalytics.Companion.getINSTANCE().setFirebaseId(firebaseId);
        Log.d(TAG, " setFirebaseId:" + firebaseId);
    }

    public static void setDeviceId(String deviceId) {
        GuruAnalytics.Companion.getINSTANCE().setDeviceId(deviceId);
        Log.d(TAG, " setDeviceId:" + deviceId);
    }

    public static void setAdjustId(String adjustId) {
        GuruAnalytics.Companion.getINSTANCE().setAdjustId(adjustId);
        Log.d(TAG, " setAdjustId:" + adjustId);
    }

    public static void setAppsflyerId(String appsflyerId) {
        GuruAnalytics.Companion.getINSTANCE().setAppsflyerId(appsflyerId);
    }

    public static void setDebug(boolean debug) {
        GuruAnalytics.Companion.getINSTANCE().setDebug(debug);
    }

    public static void setScreen(String screenName) {
        GuruAnalytics.Companion.getINSTANCE().setScreen(screenName);
        Log.d(TAG, " setScreen:" + screenName);
    }

    /**
     * Controls only whether OnEventCallback forwards library callbacks to Unity.
     */
    public static void setEnableErrorLog(boolean enable){
        enableErrorLog = enable;
        Log.d(TAG, " setEnableErrorLog:" + enable);
    }

    /**
     * Stores the value and the fact that it was set, so a later init applies it, and applies it
     * directly if the instance is already built. The fields are written before
     * analyticsInitialized is read. init sets that flag after build and then re-reads the fields,
     * so a call racing with build is not lost.
     */
    public static void setSerialUpload(boolean useSerialUpload) {
        serialUploadConfigured = true;
        Analytics.serialUploadEnabled = useSerialUpload;
        Log.d(TAG, " setSerialUpload:" + useSerialUpload);
        if (Analytics.analyticsInitialized) {
            GuruAnalytics.Companion.getINSTANCE().setUseSerialUpload(useSerialUpload);
        }
    }

    public static void setUserProperty(String key, String value) {
        Log.d(TAG, " setUserProperty   key:" + key + "  val: " + value);
        GuruAnalytics.Companion.getINSTANCE().setUserProperty(key, value);
    }

    /**
     * @param name 日志名
     */
    public static void logEvent(String name, int value,   String paramsType, String paramsJson, int type) {
        try {
            // paramsType and paramsJson are passed to the library unparsed, together with the
            // integer value; type selects the AnalyticsOptions.
            GuruAnalytics.Companion.getINSTANCE().logEvent(name, paramsType, paramsJson, value, null,new AnalyticsOptions(type));
        } catch (IllegalArgumentException e) {
            // A name the library rejects is reported as tch_error instead of failing Unity's call.
            onTchErrorEvent("name_error", name, e.getMessage());
        }
    }


    public static void logEvent(String name, int value, int type) {
        // Delegates with null params, so only the integer value is sent.
        logEvent(name, value, null, null, type);
    }

    /**
     * Parses paramsJson into a map here, including the tch value fix, and sends it without an
     * integer value. A null or empty string sends a null map.
     */
    public static void logEvent(String name, String paramsJson,  int type) {
        Log.d(TAG, "LogEvent: [" + name + "](" + type + "): [" + paramsJson + "]");
        HashMap<String, Object> jsonObj = null;
        if (!IsEmptyString(paramsJson)) {
            // On malformed JSON, buildJsonParams logs a parse_json_error and still returns a map,
            // which may be empty or partly filled, so the event is sent anyway.
            jsonObj =  buildJsonParams(paramsJson, name);
        } 
        try {
            GuruAnalytics.Companion.getINSTANCE().logEvent(name, null, null,null, jsonObj,new AnalyticsOptions(type));
        } catch (IllegalArgumentException e) {
            onTchErrorEvent("name_error", name, e.getMessage());
        }
    }

    /**
     * Copies the library's total and uploaded event counts into the lgd and uld user properties as
     * strings.
     */
    public static void reportEventRate() {
        EventStatistic statics = GuruAnalytics.Companion.getINSTANCE().getEventsStatics();
        setUserProperty("lgd", statics.getEventCountAll() + "");
        setUserProperty("uld",statics.getEventCountUploaded() + "");

    }

    public static int getEventCountAll() {
        EventStatistic statics = GuruAnalytics.Companion.getINSTANCE().getEventsStatics();
        return statics.getEventCountAll();
    }

    public static int getEventCountUploaded() {
        EventStatistic statics = GuruAnalytics.Companion.getINSTANCE().getEventsStatics();
        return statics.getEventCountUploaded();
    }

    private static HashMap<String, Object> buildJsonParams(String paramsStr, String name) {
        if (IsEmptyString(paramsStr)) {
            return null;
        }

        HashMap<String, Object> paramsMap = new HashMap<>();
        Log.i(TAG,"buildJsonParams: "+ paramsStr);
        try {
            JSONObject param = new JSONObject(paramsStr);
            Iterator<String> iterator = param.keys();
            String key;
            while (iterator.hasNext()) {
                key = iterator.next();
                // Values keep their org.json types (String, Integer, Double, JSONObject, JSONArray
                // or JSONObject.NULL); nested objects are stored as they are, not flattened.
                paramsMap.put(key, param.get(key));
            }
            // Runs after every key has been copied, so the fix sees the complete map.
            if (TCH_AD_RET_ROAS_001.equals(name)) {
                FixTchParams(paramsMap, paramsStr, tch001Value);
            } else if (TCH_AD_RET_ROAS_02.equals(name)) {
                FixTchParams(paramsMap, paramsStr, tch02Value);
            }
        } catch (Exception ex) {
            // Catches both malformed JSON and a non-numeric value rejected in FixTchParams. Keys
            // copied before the failure stay in the returned map.
            onTchErrorEvent("parse_json_error", paramsStr,  ex.toString());
        }
        return paramsMap;
    }

    /**
     * Raises "value" to at least the threshold for platforms other than google_play
     * and stores the raw params under "raw".
     */
    private static void FixTchParams(HashMap<String, Object> paramsMap, String data, Double threshold) {
        // Example with threshold 0.2: {"ad_platform":"X","value":0.05} gets value 0.2 and logs
        // value_error with other "0.05". A missing value becomes 0.2 and logs no_value.
        // google_play, in any letter case, is left alone. A map without ad_platform logs
        // no_ad_platform.
        if (paramsMap.containsKey("ad_platform")) {
            String ad_platform = paramsMap.get("ad_platform").toString().toLowerCase();
            // Missing or too small values are reported as tch_error events (no_value, value_error)
            switch (ad_platform) {
                case "google_play":
                    break;
                default:
                    if (paramsMap.containsKey("value")) {
                        String value = String.valueOf(paramsMap.get("value"));
                        // parseDouble throws NumberFormatException for non-numeric text, which
                        // buildJsonParams catches and reports as parse_json_error.
                        double curValue = Double.parseDouble(value);
                        if (curValue < threshold) {
                            paramsMap.put("value", threshold);
                            onTchErrorEvent( "value_error", data,  "" + curValue);
                        }
                    } else {
                        paramsMap.put("value", threshold);
                        onTchErrorEvent( "no_value", data,  "");
                    }
                    break;
            }
        } else {
            onTchErrorEvent( "no_ad_platform", data,  "");
        }
        // raw keeps the original JSON text, so the value as sent by the game stays visible after
        // an overwrite.
        paramsMap.put("raw", data);
    }

    /**
     * Reads the static currentActivity field of com.unity3d.player.UnityPlayer by reflection.
     * Failures are logged and leave the cache null, so the lookup is tried again on the next call.
     */
    public static Activity getActivity() {
        if(unityActivity == null) {
            try {
                Class<?> playerClass = Class.forName("com.unity3d.player.UnityPlayer");
                Field currentActivity = playerClass.getDeclaredField("currentActivity");
                if (currentActivity != null) {
                    // For a static field the argument to get is ignored, so passing the Class
                    // object works.
                    unityActivity = (Activity) currentActivity.get(playerClass);
                }
            } catch (ClassNotFoundException e) {
                Log.e(TAG, e.getMessage());
            } catch (IllegalAccessException e) {
                Log.e(TAG, e.getMessage());
            } catch (NoSuchFieldException e) {
                Log.e(TAG, e.getMessage());
            }
        }
        return unityActivity;
    }

    private static Context getUnityContext(){
        Activity curActivity = getActivity();
        if(curActivity == null) {
            Log.e(TAG, "getUnityContext failed: Unity activity is null");
            return null;
        }
        return curActivity.getBaseContext();
    }

    private static boolean IsEmptyString(String str){
        // null is checked second, but "".equals(null) is false, so a null argument still reaches
        // that check without an exception.
        return "".equals(str) || str == null;
    }


    public static String escape (String data) {
        if(IsEmptyString(data)) {
            return "";
        }
        String ret = data;
        // Backslash is escaped first so the backslashes added for tab, newline, quote and the
        // others are not doubled again; a newline becomes the two characters \ and n.
        ret = ret.replace("\\", "\\\\");
        ret = ret.replace("\t", "\\t");
        ret = ret.replace("\b", "\\b");
        ret = ret.replace("\n", "\\n");
        ret = ret.replace("\r", "\\r");
        ret = ret.replace("\f", "\\f");
        ret = ret.replace("\"", "\\\"");
        return ret;
    }

    /**
     * Builds the logger_error JSON text by hand. Null, empty and one-character data get fixed
     * texts instead of escaping. For example, code 3 with data "ok" gives
     * {"action":"logger_error","data":{"code":3,"msg":"ok"}}.
     */
    private static String BuildErrorLogString(int code, String data)
    {
        String msg = data;
        if(msg == null) {
            msg = "get native null string";
        }
        else if(msg.length() == 0) {
            msg = "get native empty string";
        }
        else if(msg.length() == 1) {
            msg = "msg too short:" + msg;
        }
        else {
            try {
                msg = escape(msg);
            } catch (Exception e) {
                Log.w(TAG, e.getMessage());
            }
        }
        String ret = "{\"action\":\"logger_error\",\"data\":{\"code\":" + code + ",\"msg\":\"" + msg + "\"}}";
        Log.d(TAG, "------ build json:\n" + ret);
        return ret;
    }

    private static void OnEventCallback(int code, String data) {
        // Returns early unless setEnableErrorLog(true) was called.
        if(!enableErrorLog) {
            return;
        }
        String str = BuildErrorLogString( code, data );
        if(IsEmptyString(str)) {
            return;
        }
        UnityCallbacks.sendMessage(str );
    }

    public static void setTch02Value(double value) {
    }

    /**
     * Reports a problem as a tch_error event with the keys event, raw and other, using default
     * AnalyticsOptions rather than the caller's type. An exception from logEvent is not caught
     * here.
     */
    private static void onTchErrorEvent( String event, String data, String other) {
        HashMap<String, Object> paramsMap = new HashMap<>();
        paramsMap.put("event", event);
        paramsMap.put("raw", data);
        paramsMap.put("other", other);
        GuruAnalytics.Companion.getINSTANCE().logEvent("tch_error", null,null,null, paramsMap,new AnalyticsOptions());
    }
}
