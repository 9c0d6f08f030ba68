// Stand-in for Google Mobile Ads' MobileAds (the ad SDK is not served): initializes at once and keeps the request configuration.
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;

public class MobileAds {
    private static RequestConfiguration requestConfiguration;
    private static int adInspectorCalls;

    public static void initialize(Context context, OnInitializationCompleteListener listener) {
        new Handler(Looper.getMainLooper()).post(() -> listener.onInitializationComplete(new InitializationStatus(true)));
    }

    public static void setRequestConfiguration(RequestConfiguration configuration) {
        requestConfiguration = configuration;
    }

    public static RequestConfiguration getRequestConfiguration() {
        return requestConfiguration;
    }

    /** The inspector is the SDK's own screen: the call is counted and printed, and nothing opens. */
    public static void openAdInspector(Context context, OnAdInspectorClosedListener listener) {
        adInspectorCalls++;
        System.out.println("MobileAds.openAdInspector");
    }

    public static int getAdInspectorCalls() {
        return adInspectorCalls;
    }

    public interface OnAdInspectorClosedListener {
        void onAdInspectorClosed(AdError error);
    }
}
