// Stand-in for Google Mobile Ads' MobileAds (the ad SDK is not served): initializes at once.
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;

public class MobileAds {
    public static void initialize(Context context, OnInitializationCompleteListener listener) {
        new Handler(Looper.getMainLooper()).post(() -> listener.onInitializationComplete(new InitializationStatus(true)));
    }

    public static void setRequestConfiguration(RequestConfiguration configuration) {
    }

    /** The inspector is the SDK's own screen: the call is printed, and nothing opens. */
    public static void openAdInspector(Context context, OnAdInspectorClosedListener listener) {
        System.out.println("MobileAds.openAdInspector");
    }

    public interface OnAdInspectorClosedListener {
        void onAdInspectorClosed(AdError error);
    }
}
