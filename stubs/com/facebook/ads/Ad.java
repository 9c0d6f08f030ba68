// Stand-in for Audience Network's Ad: what every Audience Network ad is, and the load config (a bid
// and a listener) its ads are loaded with.
package com.facebook.ads;

public interface Ad {
    String getPlacementId();

    class LoadConfig<L extends AdListener> {
        final String bid;
        final L listener;

        LoadConfig(String bid, L listener) {
            this.bid = bid;
            this.listener = listener;
        }

        public String getBid() {
            return bid;
        }
    }

    class LoadConfigBuilder<L extends AdListener> {
        private String bid;
        private L listener;

        public LoadConfigBuilder<L> withBid(String bid) {
            this.bid = bid;
            return this;
        }

        public LoadConfigBuilder<L> withAdListener(L listener) {
            this.listener = listener;
            return this;
        }

        public LoadConfig<L> build() {
            return new LoadConfig<>(bid, listener);
        }
    }
}
