// Stand-in for AppLovin MAX's MaxNativeAdLoader (not served): loads native ads made from the unit id
// and extra parameters; rendering a loaded ad into a view fills the binder's text views from the ad
// and pays its revenue (posted, so it follows the screen's displayed report).
package com.applovin.mediation.nativeAds;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.TextView;
import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdRevenueListener;
import com.applovin.mediation.MaxError;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class MaxNativeAdLoader {
    private final String adUnitId;
    private final Map<String, String> extraParameters = new HashMap<>();
    private final Set<MaxAd> liveAds = new HashSet<>();
    private MaxNativeAdListener nativeAdListener;
    private MaxAdRevenueListener revenueListener;

    public MaxNativeAdLoader(String adUnitId, Context context) {
        this.adUnitId = adUnitId;
    }

    public void setNativeAdListener(MaxNativeAdListener listener) {
        nativeAdListener = listener;
    }

    public void setRevenueListener(MaxAdRevenueListener listener) {
        revenueListener = listener;
    }

    public void setExtraParameter(String key, String value) {
        extraParameters.put(key, value);
    }

    public void loadAd() {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (adUnitId == null || adUnitId.trim().isEmpty()) {
                if (nativeAdListener != null) nativeAdListener.onNativeAdLoadFailed(adUnitId, MaxError.invalidAdUnitId());
                return;
            }
            MaxAd ad = new MaxAd(adUnitId, MaxAd.revenueFor(extraParameters), new MaxNativeAd(adUnitId));
            liveAds.add(ad);
            if (nativeAdListener != null) nativeAdListener.onNativeAdLoaded(null, ad);
        });
    }

    /** False for an ad this loader did not load or has destroyed. */
    public boolean render(MaxNativeAdView view, MaxAd ad) {
        if (!liveAds.contains(ad)) return false;
        MaxNativeAd nativeAd = ad.getNativeAd();
        fill(view, view.binder.titleTextViewId, nativeAd.title);
        fill(view, view.binder.bodyTextViewId, nativeAd.body);
        fill(view, view.binder.advertiserTextViewId, nativeAd.advertiser);
        fill(view, view.binder.callToActionButtonId, nativeAd.callToAction);
        new Handler(Looper.getMainLooper()).post(() -> {
            if (revenueListener != null) revenueListener.onAdRevenuePaid(ad);
        });
        return true;
    }

    private static void fill(MaxNativeAdView view, int id, String text) {
        TextView textView = view.findViewById(id);
        if (textView != null) textView.setText(text);
    }

    public void destroy(MaxAd ad) {
        liveAds.remove(ad);
    }
}
