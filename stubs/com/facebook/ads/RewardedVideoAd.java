// Stand-in for Audience Network's RewardedVideoAd (not served); see FullscreenAd. A show reports
// impression, completed (the reward), closed.
package com.facebook.ads;

import android.content.Context;

public class RewardedVideoAd extends FullscreenAd {
    private RewardedVideoAdListener listener;

    public RewardedVideoAd(Context context, String placementId) {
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
        listener.onLoggingImpression(this);
        listener.onRewardedVideoCompleted();
        listener.onRewardedVideoClosed();
    }

    public static class LoadConfig {
        private final String bid;
        private final RewardedVideoAdListener listener;

        private LoadConfig(String bid, RewardedVideoAdListener listener) {
            this.bid = bid;
            this.listener = listener;
        }

        public String getBid() {
            return bid;
        }
    }

    public static class LoadConfigBuilder {
        private String bid;
        private RewardedVideoAdListener listener;

        public LoadConfigBuilder withBid(String bid) {
            this.bid = bid;
            return this;
        }

        public LoadConfigBuilder withAdListener(RewardedVideoAdListener listener) {
            this.listener = listener;
            return this;
        }

        public LoadConfig build() {
            return new LoadConfig(bid, listener);
        }
    }
}
