// Stand-in for Unity LevelPlay's LevelPlayBannerAdView (not served): a banner/MRec view that loads an
// ad made from its unit id and, once the loaded ad is on screen (attached, refresh not paused),
// reports it displayed and hands its impression data to IronSource's listeners. While refresh is
// not paused, a displayed ad is refreshed (loaded anew) after REFRESH_MILLIS.
package com.unity3d.mediation.banner;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.widget.FrameLayout;
import com.unity3d.mediation.LevelPlayAdError;
import com.unity3d.mediation.LevelPlayAdInfo;
import com.unity3d.mediation.LevelPlayAdSize;

public class LevelPlayBannerAdView extends FrameLayout {
    /** The stand-in's own refresh interval. */
    public static final long REFRESH_MILLIS = 60_000;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable refresh = this::loadAd;
    private final String adUnitId;
    private LevelPlayBannerAdViewListener listener;
    private LevelPlayAdInfo loaded;
    private boolean refreshPaused;
    private boolean displayed;

    public LevelPlayBannerAdView(Activity activity, String adUnitId) {
        this(activity, adUnitId, new Config.Builder().build());
    }

    public LevelPlayBannerAdView(Activity activity, String adUnitId, Config config) {
        super(activity);
        this.adUnitId = adUnitId;
    }

    public void setAdSize(LevelPlayAdSize adSize) {
    }

    public void setBannerListener(LevelPlayBannerAdViewListener listener) {
        this.listener = listener;
    }

    public void loadAd() {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (adUnitId == null || adUnitId.trim().isEmpty()) {
                if (listener != null) listener.onAdLoadFailed(LevelPlayAdError.invalidAdUnitId(adUnitId));
                return;
            }
            loaded = new LevelPlayAdInfo(adUnitId);
            displayed = false;
            if (listener != null) listener.onAdLoaded(loaded);
            displayIfShown();
        });
    }

    public void pauseAutoRefresh() {
        refreshPaused = true;
        handler.removeCallbacks(refresh);
    }

    public void resumeAutoRefresh() {
        refreshPaused = false;
        if (displayed) scheduleRefresh();
        displayIfShown();
    }

    public void destroy() {
        handler.removeCallbacks(refresh);
        loaded = null;
        listener = null;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        displayIfShown();
    }

    private void displayIfShown() {
        if (loaded == null || displayed || refreshPaused || !isAttachedToWindow()) return;
        displayed = true;
        if (listener != null) listener.onAdDisplayed(loaded);
        loaded.reportImpression();
        scheduleRefresh();
    }

    private void scheduleRefresh() {
        handler.removeCallbacks(refresh);
        handler.postDelayed(refresh, REFRESH_MILLIS);
    }

    public static class Config {
        public static class Builder {
            public Builder setAdSize(LevelPlayAdSize adSize) {
                return this;
            }

            public Config build() {
                return new Config();
            }
        }
    }
}
