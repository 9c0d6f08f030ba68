// Stand-in for Audience Network's InterstitialAd (not served); see FullscreenAd. A show reports
// displayed, impression, dismissed.
package com.facebook.ads;

import android.content.Context;

public class InterstitialAd extends FullscreenAd {
    private InterstitialAdListener listener;

    public InterstitialAd(Context context, String placementId) {
        super(placementId);
    }

    public LoadConfigBuilder buildLoadAdConfig() {
        return new LoadConfigBuilder();
    }

    public void loadAd(LoadConfig config) {
        listener = config.listener;
        load(listener);
    }

    @Override
    void reportShow() {
        if (listener == null) return;
        listener.onInterstitialDisplayed(this);
        listener.onLoggingImpression(this);
        listener.onInterstitialDismissed(this);
    }

    public static class LoadConfig {
        private final String bid;
        private final InterstitialAdListener listener;

        private LoadConfig(String bid, InterstitialAdListener listener) {
            this.bid = bid;
            this.listener = listener;
        }

        public String getBid() {
            return bid;
        }
    }

    public static class LoadConfigBuilder {
        private String bid;
        private InterstitialAdListener listener;

        public LoadConfigBuilder withBid(String bid) {
            this.bid = bid;
            return this;
        }

        public LoadConfigBuilder withAdListener(InterstitialAdListener listener) {
            this.listener = listener;
            return this;
        }

        public LoadConfig build() {
            return new LoadConfig(bid, listener);
        }
    }
}
