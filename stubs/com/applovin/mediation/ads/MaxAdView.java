// Stand-in for AppLovin MAX's MaxAdView (not served): a banner/MRec view that loads an ad made from
// its unit id and, once the loaded ad is on screen (attached, auto-refresh not stopped), reports it
// displayed and paid.
package com.applovin.mediation.ads;

import android.content.Context;
import android.widget.FrameLayout;
import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdFormat;
import com.applovin.mediation.MaxAdRevenueListener;
import com.applovin.mediation.MaxAdViewAdListener;
import com.applovin.mediation.MaxError;
import java.util.HashMap;
import java.util.Map;

public class MaxAdView extends FrameLayout {
    private final String adUnitId;
    private final Map<String, String> extraParameters = new HashMap<>();
    private MaxAdViewAdListener listener;
    private MaxAdRevenueListener revenueListener;
    private MaxAd loadedAd;
    private boolean refreshStopped;
    private boolean displayed;

    public MaxAdView(String adUnitId, MaxAdFormat format, Context context) {
        super(context);
        this.adUnitId = adUnitId;
    }

    public void setListener(MaxAdViewAdListener listener) {
        this.listener = listener;
    }

    public void setRevenueListener(MaxAdRevenueListener listener) {
        revenueListener = listener;
    }

    public void setExtraParameter(String key, String value) {
        extraParameters.put(key, value);
    }

    /**
     * Local extra parameters are dropped in this stub, while the MAX SDK keeps them and passes
     * them on to its adapters.
     */
    public void setLocalExtraParameter(String key, Object value) {
    }

    public void loadAd() {
        MaxFullscreenAd.post(() -> {
            if (adUnitId == null || adUnitId.trim().isEmpty()) {
                if (listener != null) listener.onAdLoadFailed(adUnitId, MaxError.invalidAdUnitId());
                return;
            }
            loadedAd = new MaxAd(adUnitId, MaxAd.revenueFor(extraParameters), null);
            displayed = false;
            if (listener != null) listener.onAdLoaded(loadedAd);
            displayIfShown();
        });
    }

    /**
     * No refresh timer runs in this stub, so a new ad comes only from another loadAd call, whereas
     * a MAX banner reloads on its own until auto-refresh is stopped.
     */
    public void startAutoRefresh() {
        refreshStopped = false;
        displayIfShown();
    }

    public void stopAutoRefresh() {
        refreshStopped = true;
    }

    public void destroy() {
        loadedAd = null;
        listener = null;
        revenueListener = null;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        displayIfShown();
    }

    private void displayIfShown() {
        if (loadedAd == null || displayed || refreshStopped || !isAttachedToWindow()) return;
        displayed = true;
        if (listener != null) listener.onAdDisplayed(loadedAd);
        if (revenueListener != null) revenueListener.onAdRevenuePaid(loadedAd);
    }
}
