/*
 * Android-side helper for a Unity game: sends messages into Unity through
 * UnityPlayer.UnitySendMessage, shows toasts on Unity's current activity, and reports device facts
 * such as model, brand, OS version, language, locale, time zone and country. UnityPlayer is
 * reached only through reflection, so the class compiles and loads without Unity classes, and each
 * failed lookup is logged and yields null or false. The country code is resolved in a fixed order:
 * network ISO, SIM ISO, time zone table, locale country, then the constant "US". The time zone
 * table is built once at class load from a small fallback set plus ICU data when reachable.
 * getDeviceInfo joins all facts with '$' into one string.
 */
package com.ralvitix.u3d2android;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.os.LocaleList;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.widget.Toast;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

public class u3d2android {

    private static final String TAG = "GuruSDK";
    /**
     * Filled once during class initialization and unmodifiable afterwards, so it never changes
     * while the app runs.
     */
    private static final Map<String, String> EXPLICIT_TIMEZONE_COUNTRY_CODES = createExplicitTimeZoneCountryCodes();
    /**
     * Set by getActivity on the first successful lookup; once non-null it is never looked up again
     * for this instance.
     */
    private Activity _unityActivity;

    /**
     * Returns true only when the reflective invoke returns normally; each of the four reflective
     * failures is logged and yields false. The class object is passed as receiver, which invoke
     * ignores for a static method.
     */
    boolean callUnity(String gameObjectName, String method, String msg) {
        try {
            Class<?> unityPlayerClass = Class.forName("com.unity3d.player.UnityPlayer");
            unityPlayerClass
                    .getMethod("UnitySendMessage", String.class, String.class, String.class)
                    .invoke(unityPlayerClass, gameObjectName, method, msg);
            return true;
        } catch (ClassNotFoundException e)   {Log.w(TAG, "callUnity failed: UnityPlayer class not found", e);
        } catch (NoSuchMethodException e)    {Log.w(TAG, "callUnity failed: UnitySendMessage missing", e);
        } catch (IllegalAccessException e)   {Log.w(TAG, "callUnity failed: UnitySendMessage not accessible", e);
        } catch (InvocationTargetException e){Log.w(TAG, "callUnity failed: UnitySendMessage invocation error", e);
        }
        return false;
    }

    /**
     * Lazy lookup: when reflection fails the field stays null, so the next call tries again.
     */
    Activity getActivity() {
        if (_unityActivity == null) {
            try {
                Class<?> unityPlayerClass = Class.forName("com.unity3d.player.UnityPlayer");
                _unityActivity = (Activity) unityPlayerClass
                        .getDeclaredField("currentActivity")
                        .get(unityPlayerClass);
            } catch (ClassNotFoundException e) {
                Log.w(TAG, "getActivity failed: UnityPlayer class not found", e);
            } catch (IllegalAccessException e) {
                Log.w(TAG, "getActivity failed: currentActivity not accessible", e);
            } catch (NoSuchFieldException e) {
                Log.w(TAG, "getActivity failed: currentActivity field missing", e);
            }
        }
        return _unityActivity;
    }

    public boolean showToast(String msg) {
        // Returns false without queuing anything when no activity is known; true means the toast
        // was posted to the UI thread, not that it has been displayed.
        Activity unityActivity = getActivity();
        if (unityActivity == null) {
            return false;
        }
        // Unity calls from its own thread, which has no Looper: the toast is made on the UI thread.
        unityActivity.runOnUiThread(() -> Toast.makeText(unityActivity, msg, Toast.LENGTH_SHORT).show());
        return true;
    }

    public static  String getSystemModel() {
        return Build.MODEL;
    }

    public static  String getDeviceBrand() { return Build.BRAND; }

    public static String getSystemVersion() {
        return Build.VERSION.RELEASE;
    }

    public static int getSystemVersionSdkInt() {
        return Build.VERSION.SDK_INT;
    }

    public static String getSystemLanguage() {
        return Locale.getDefault().getLanguage();
    }

    public static String getLocale(){
        // Uses the first entry of the user's locale list; a locale without a country yields a
        // trailing dash, e.g. "en-" instead of "en-US".
        Locale locale =  LocaleList.getDefault().get(0);
        return  locale.getLanguage() +"-"+locale.getCountry();
    }

    public static String getTimeZone(){
        // Short display name for standard time (daylight flag false), so the result does not
        // switch during daylight saving.
        return TimeZone.getDefault().getDisplayName(false, TimeZone.SHORT);
    }

    public static String getTimeZoneId(){
        return TimeZone.getDefault().getID();
    }

    /**
     * Gathers all four sources before choosing, so telephony is queried even when a later source
     * would not be needed; getCurrentActivity runs twice here because it does not cache.
     */
    public static String getCountryCode(){
        String networkCountryCode = getNetworkCountryCode(getCurrentActivity());
        String simCountryCode = getSimCountryCode(getCurrentActivity());
        String timeZoneId = getTimeZoneId();
        String compatibleLocaleCountryCode = getCompatibleLocaleCountryCode();
        return resolveCountryCode(networkCountryCode, simCountryCode, timeZoneId, compatibleLocaleCountryCode);
    }

    public String getDeviceInfo(){
        // "brand$language$model$osVersion$timeZoneId$locale$countryCode$apiLevel"
        StringBuilder builder = new StringBuilder();
        // getCountryCode is evaluated here as well, so each call repeats the telephony lookups and
        // their debug logging.
        builder.append(getDeviceBrand())
                .append("$").append(getSystemLanguage())
                .append("$").append(getSystemModel())
                .append("$").append(getSystemVersion())
                .append("$").append(getTimeZoneId())
                .append("$").append(getLocale())
                .append("$").append(getCountryCode())
                .append("$").append(getSystemVersionSdkInt());
        return builder.toString();
    }

    /**
     * Accepts exactly two letters after trimming and uppercases with Locale.US so the result does
     * not depend on the device locale. Examples: " us " becomes "US"; "USA" and "1A" become null.
     * Character.isLetter also accepts non-ASCII letters.
     */
    static String normalizeCountryCode(String value) {
        if (value == null) {
            Log.d(TAG, "normalizeCountryCode value=null");
            return null;
        }

        String normalized = value.trim();
        if (normalized.length() != 2) {
            Log.d(TAG, "normalizeCountryCode reject value=" + value + ", trimmed=" + normalized);
            return null;
        }

        for (int i = 0; i < normalized.length(); i++) {
            if (!Character.isLetter(normalized.charAt(i))) {
                Log.d(TAG, "normalizeCountryCode reject non-letter value=" + value + ", trimmed=" + normalized);
                return null;
            }
        }

        String uppercased = normalized.toUpperCase(Locale.US);
        Log.d(TAG, "normalizeCountryCode accept value=" + value + ", normalized=" + uppercased);
        return uppercased;
    }

    /**
     * The first source that yields a valid code wins. Example: network "" normalizes to null, SIM
     * "gb" normalizes to "GB" and is returned, so the time zone and locale are never consulted.
     */
    static String resolveCountryCode(
            String networkCountryCode,
            String simCountryCode,
            String timeZoneId,
            String compatibleFallbackCountryCode) {

        String normalizedNetworkCountryCode = normalizeCountryCode(networkCountryCode);
        Log.d(TAG, "resolveCountryCode networkCountryCode=" + networkCountryCode
                + ", normalized=" + normalizedNetworkCountryCode);
        if (normalizedNetworkCountryCode != null) {
            Log.d(TAG, "resolveCountryCode return network normalized=" + normalizedNetworkCountryCode);
            return normalizedNetworkCountryCode;
        }

        String normalizedSimCountryCode = normalizeCountryCode(simCountryCode);
        Log.d(TAG, "resolveCountryCode simCountryCode=" + simCountryCode
                + ", normalized=" + normalizedSimCountryCode);
        if (normalizedSimCountryCode != null) {
            Log.d(TAG, "resolveCountryCode return sim normalized=" + normalizedSimCountryCode);
            return normalizedSimCountryCode;
        }

        String normalizedTimeZoneCountryCode = resolveCountryCodeFromTimeZone(timeZoneId);
        Log.d(TAG, "resolveCountryCode timeZoneId=" + timeZoneId
                + ", normalized=" + normalizedTimeZoneCountryCode);
        if (normalizedTimeZoneCountryCode != null) {
            Log.d(TAG, "resolveCountryCode return timezone normalized=" + normalizedTimeZoneCountryCode);
            return normalizedTimeZoneCountryCode;
        }

        String normalizedFallbackCountryCode = normalizeCountryCode(compatibleFallbackCountryCode);
        Log.d(TAG, "resolveCountryCode compatibleFallbackCountryCode=" + compatibleFallbackCountryCode
                + ", normalized=" + normalizedFallbackCountryCode);
        if (normalizedFallbackCountryCode != null) {
            Log.d(TAG, "resolveCountryCode return fallback normalized=" + normalizedFallbackCountryCode);
            return normalizedFallbackCountryCode;
        }

        // 当系统无法提供有效的地区信息时，返回固定的占位值。
        Log.d(TAG, "resolveCountryCode fallback to hardcoded US");
        return "US";
    }

    /**
     * Exact match on the trimmed ID only; an ID missing from the map, such as an unlisted alias
     * when ICU was unavailable, yields null.
     */
    static String resolveCountryCodeFromTimeZone(String timeZoneId) {
        if (timeZoneId == null) {
            Log.d(TAG, "resolveCountryCodeFromTimeZone timeZoneId=null");
            return null;
        }

        String normalized = EXPLICIT_TIMEZONE_COUNTRY_CODES.get(timeZoneId.trim());
        Log.d(TAG, "resolveCountryCodeFromTimeZone timeZoneId=" + timeZoneId
                + ", normalized=" + normalized);
        return normalized;
    }

    // ICU is accessed via reflection; if it fails, only the fallback entries remain.
    private static Map<String, String> createExplicitTimeZoneCountryCodes() {
        Map<String, String> codes = new HashMap<>();
        // Fallback entries go in first so ICU results overwrite them for the same ID; if ICU fails
        // partway, entries already added stay in the map.
        populateFallbackTimeZoneCountryCodes(codes);

        try {
            Class<?> icuTimeZoneClass = Class.forName("android.icu.util.TimeZone");
            Method getAvailableIdsMethod = icuTimeZoneClass.getMethod("getAvailableIDs");
            Method getCanonicalIdMethod = icuTimeZoneClass.getMethod("getCanonicalID", String.class);
            Method getRegionMethod = icuTimeZoneClass.getMethod("getRegion", String.class);
            // Null receivers are used because these ICU TimeZone methods are static.
            String[] timeZoneIds = (String[]) getAvailableIdsMethod.invoke(null);

            for (String timeZoneId : timeZoneIds) {
                String canonicalId = (String) getCanonicalIdMethod.invoke(null, timeZoneId);
                String regionCode = resolveTimeZoneRegionCode(getRegionMethod, timeZoneId);
                // When the listed ID itself gives no region, the canonical ID is tried before the
                // zone is skipped.
                if (regionCode == null && canonicalId != null) {
                    regionCode = resolveTimeZoneRegionCode(getRegionMethod, canonicalId);
                }
                if (regionCode == null) {
                    continue;
                }

                // Both the listed ID and its canonical form are keyed, so a lookup by either name
                // finds the region.
                codes.put(timeZoneId, regionCode);
                if (canonicalId != null) {
                    codes.put(canonicalId, regionCode);
                }
            }

            Log.d(TAG, "createExplicitTimeZoneCountryCodes loaded full map size=" + codes.size());
        } catch (Exception e) {
            Log.w(TAG, "createExplicitTimeZoneCountryCodes failed to load full timezone map", e);
        }

        return Collections.unmodifiableMap(codes);
    }

    /**
     * Any reflective failure or non-String result yields null; only a two-letter code that passes
     * normalization is returned.
     */
    private static String resolveTimeZoneRegionCode(Method getRegionMethod, String timeZoneId) {
        if (timeZoneId == null) {
            return null;
        }

        try {
            Object regionValue = getRegionMethod.invoke(null, timeZoneId);
            if (!(regionValue instanceof String)) {
                return null;
            }

            String normalizedRegion = normalizeCountryCodeSilently((String) regionValue);
            if (normalizedRegion == null || "001".equals(normalizedRegion)) {
                return null;
            }
            return normalizedRegion;
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * Same rules as normalizeCountryCode without the debug log, since it runs once or twice for
     * every ICU time zone during map building.
     */
    private static String normalizeCountryCodeSilently(String value) {
        if (value == null) {
            return null;
        }

        String normalized = value.trim();
        if (normalized.length() != 2) {
            return null;
        }

        for (int i = 0; i < normalized.length(); i++) {
            if (!Character.isLetter(normalized.charAt(i))) {
                return null;
            }
        }

        return normalized.toUpperCase(Locale.US);
    }

    /**
     * These entries are the whole table when ICU cannot be reached through reflection.
     */
    private static void populateFallbackTimeZoneCountryCodes(Map<String, String> codes) {
        codes.put("Asia/Seoul", "KR");
        codes.put("Asia/Tokyo", "JP");
        codes.put("Asia/Shanghai", "CN");
        codes.put("Asia/Hong_Kong", "HK");
        codes.put("Asia/Taipei", "TW");
        codes.put("Asia/Singapore", "SG");
        codes.put("Asia/Bangkok", "TH");
        codes.put("Asia/Ho_Chi_Minh", "VN");
        codes.put("Asia/Jakarta", "ID");
        codes.put("Asia/Kuala_Lumpur", "MY");
        codes.put("Asia/Manila", "PH");
        codes.put("Asia/Dubai", "AE");
        codes.put("Asia/Riyadh", "SA");
        codes.put("Europe/Berlin", "DE");
        codes.put("Europe/Paris", "FR");
        codes.put("Europe/London", "GB");
        codes.put("Europe/Madrid", "ES");
        codes.put("Europe/Rome", "IT");
        codes.put("Europe/Amsterdam", "NL");
        codes.put("Europe/Warsaw", "PL");
        codes.put("Europe/Istanbul", "TR");
        codes.put("Australia/Sydney", "AU");
        codes.put("Australia/Melbourne", "AU");
        codes.put("Pacific/Auckland", "NZ");
    }

    /**
     * getNetworkCountryIso returns a lowercase ISO code or an empty string; both cases are
     * normalized later by resolveCountryCode.
     */
    private static String getNetworkCountryCode(Activity activity) {
        TelephonyManager telephonyManager = getTelephonyManager(activity);
        if (telephonyManager == null) {
            Log.d(TAG, "getNetworkCountryCode telephonyManager=null");
            return null;
        }

        try {
            String countryCode = telephonyManager.getNetworkCountryIso();
            Log.d(TAG, "getNetworkCountryCode countryCode=" + countryCode);
            return countryCode;
        } catch (RuntimeException e) {
            Log.w(TAG, "getNetworkCountryCode failed with RuntimeException", e);
            return null;
        }
    }

    private static String getSimCountryCode(Activity activity) {
        TelephonyManager telephonyManager = getTelephonyManager(activity);
        if (telephonyManager == null) {
            Log.d(TAG, "getSimCountryCode telephonyManager=null");
            return null;
        }

        try {
            String countryCode = telephonyManager.getSimCountryIso();
            Log.d(TAG, "getSimCountryCode countryCode=" + countryCode);
            return countryCode;
        } catch (RuntimeException e) {
            Log.w(TAG, "getSimCountryCode failed with RuntimeException", e);
            return null;
        }
    }

    /**
     * A null activity, a service that is not a TelephonyManager, or a runtime exception all yield
     * null, which callers treat as no telephony data.
     */
    private static TelephonyManager getTelephonyManager(Activity activity) {
        if (activity == null) {
            return null;
        }

        try {
            Object systemService = activity.getSystemService(Context.TELEPHONY_SERVICE);
            if (systemService instanceof TelephonyManager) {
                return (TelephonyManager) systemService;
            }
            return null;
        } catch (RuntimeException e) {
            Log.w(TAG, "getTelephonyManager failed with RuntimeException", e);
            return null;
        }
    }

    /**
     * May return an empty string when the first locale has no country; normalizeCountryCode then
     * rejects it.
     */
    private static String getCompatibleLocaleCountryCode() {
        Locale locale = LocaleList.getDefault().get(0);
        String countryCode = locale.getCountry();
        Log.d(TAG, "getCompatibleLocaleCountryCode locale=" + locale + ", countryCode=" + countryCode);
        return countryCode;
    }

    /**
     * Unlike getActivity, reads the field on every call with no cache, and returns null when it is
     * unset or the lookup fails.
     */
    private static Activity getCurrentActivity() {
        try {
            Class<?> unityPlayerClass = Class.forName("com.unity3d.player.UnityPlayer");
            Field activityField = unityPlayerClass.getDeclaredField("currentActivity");
            Object activity = activityField.get(unityPlayerClass);
            return (Activity) activity;
        } catch (ClassNotFoundException e) {
            Log.w(TAG, "getCurrentActivity failed: UnityPlayer class not found", e);
        } catch (IllegalAccessException e) {
            Log.w(TAG, "getCurrentActivity failed: currentActivity not accessible", e);
        } catch (NoSuchFieldException e) {
            Log.w(TAG, "getCurrentActivity failed: currentActivity field missing", e);
        }

        return null;
    }
}
