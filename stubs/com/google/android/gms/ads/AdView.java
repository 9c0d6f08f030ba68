// Stand-in for Google Mobile Ads' AdView (not served): a banner/MRec view that loads an ad made from
// its unit id and records an impression once the loaded ad is on screen (attached and not paused).
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.FrameLayout;

public class AdView extends FrameLayout {
    private String adUnitId;
    private AdListener adListener;
    private OnPaidEventListener onPaidEventListener;
    private ResponseInfo responseInfo;
    private AdValue value;
    private boolean paused;
    private boolean impressed;

    public AdView(Context context) {
        super(context);
    }

    public String getAdUnitId() {
        return adUnitId;
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    /**
     * The size is ignored here, while in Google Mobile Ads it sets the banner's dimensions.
     */
    public void setAdSize(AdSize adSize) {
    }

    public AdListener getAdListener() {
        return adListener;
    }

    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }

    public OnPaidEventListener getOnPaidEventListener() {
        return onPaidEventListener;
    }

    public void setOnPaidEventListener(OnPaidEventListener listener) {
        this.onPaidEventListener = listener;
    }

    public ResponseInfo getResponseInfo() {
        return responseInfo;
    }

    /**
     * Loads make no network request here and fill for any non-blank id, unlike Google Mobile Ads,
     * which fetches an ad and can fail for lack of fill.
     */
    public void loadAd(AdRequest request) {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (adUnitId == null || adUnitId.trim().isEmpty()) {
                if (adListener != null) adListener.onAdFailedToLoad(LoadAdError.invalidAdUnitId());
                return;
            }
            responseInfo = new ResponseInfo(request);
            value = AdValue.of(request);
            impressed = false;
            if (adListener != null) adListener.onAdLoaded();
            impressIfShown();
        });
    }

    public void pause() {
        paused = true;
    }

    public void resume() {
        paused = false;
        impressIfShown();
    }

    public void destroy() {
        value = null;
        adListener = null;
        onPaidEventListener = null;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        impressIfShown();
    }

    private void impressIfShown() {
        if (value == null || impressed || paused || !isAttachedToWindow()) return;
        impressed = true;
        if (adListener != null) adListener.onAdImpression();
        if (onPaidEventListener != null) onPaidEventListener.onPaidEvent(value);
    }
}
