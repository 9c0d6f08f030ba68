// Stand-in for Audience Network's Ad: what every Audience Network ad is, and the load config (a bid,
// taken and not kept, and a listener) its ads are loaded with.
package com.facebook.ads;

public interface Ad {
    String getPlacementId();

    class LoadConfig<L extends AdListener> {
        final L listener;

        LoadConfig(L listener) {
            this.listener = listener;
        }
    }

    class LoadConfigBuilder<L extends AdListener> {
        private L listener;

        public LoadConfigBuilder<L> withBid(String bid) {
            return this;
        }

        public LoadConfigBuilder<L> withAdListener(L listener) {
            this.listener = listener;
            return this;
        }

        public LoadConfig<L> build() {
            return new LoadConfig<>(listener);
        }
    }
}
