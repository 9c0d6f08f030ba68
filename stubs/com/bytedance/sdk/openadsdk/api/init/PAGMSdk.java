// Stand-in for Pangle's PAGMSdk (the SDK is not served): init succeeds on the main thread for a
// non-blank app id. It keeps the config it was given and the ad units loads asked for (what its
// test suite lists).
package com.bytedance.sdk.openadsdk.api.init;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import com.bytedance.sdk.openadsdk.api.PAGMInitSuccessModel;
import com.bytedance.sdk.openadsdk.api.model.PAGErrorModel;
import java.util.LinkedHashMap;
import java.util.Map;

public class PAGMSdk {
    private static PAGMConfig config;
    private static final Map<String, String> adUnits = new LinkedHashMap<>();

    public static void init(Context context, PAGMConfig config, PAGMInitCallback callback) {
        PAGMSdk.config = config;
        new Handler(Looper.getMainLooper()).post(() -> {
            String appId = config.getAppId();
            if (appId == null || appId.trim().isEmpty()) {
                callback.fail(new PAGErrorModel(4000, "Invalid app id"));
            } else {
                callback.success(new PAGMInitSuccessModel());
            }
        });
    }

    public static String getSDKVersion() {
        return "stand-in";
    }

    /** The config given to init, or null before it. */
    public static PAGMConfig getConfig() {
        return config;
    }

    /** The ad units loads asked for, in order, each with its format ("interstitial", "rewarded"). */
    public static synchronized Map<String, String> getAdUnits() {
        return new LinkedHashMap<>(adUnits);
    }

    public static synchronized void onLoad(String adUnitId, String format) {
        if (adUnitId != null && !adUnitId.trim().isEmpty()) adUnits.put(adUnitId, format);
    }

    public interface PAGMInitCallback {
        void success(PAGMInitSuccessModel model);

        void fail(PAGErrorModel error);
    }
}
