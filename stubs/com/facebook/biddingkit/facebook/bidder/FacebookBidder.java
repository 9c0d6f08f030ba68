// Stand-in for Facebook Bidding Kit's FacebookBidder (not served): bids on the main thread at the
// floor it was given (dollars per thousand impressions, bid in whole cents rounded up), else 100
// cents; a blank app id, placement id or token fails.
package com.facebook.biddingkit.facebook.bidder;

import android.os.Handler;
import android.os.Looper;
import com.facebook.biddingkit.bidders.BidResponseCallback;
import com.facebook.biddingkit.bidders.BidderWithNotifier;
import com.facebook.biddingkit.gen.BidWithNotification;
import com.facebook.biddingkit.gen.FBAdBidAuctionType;
import com.facebook.biddingkit.gen.FacebookAdBidFormat;
import java.util.UUID;

public class FacebookBidder implements BidderWithNotifier {
    private final Builder builder;

    private FacebookBidder(Builder builder) {
        this.builder = builder;
    }

    @Override
    public void retrieveBidWithNotificationCompleted(BidResponseCallback callback) {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (isBlank(builder.appId) || isBlank(builder.placementId) || isBlank(builder.bidderToken)) {
                callback.handleBidResponseFailure("Invalid app id, placement id or bidder token");
                return;
            }
            // The price comes from the floor here, e.g. 2.345 gives ceil(234.5) = 235; Bidding Kit
            // instead returns the price won in its auction.
            double price = builder.bidFloor == null ? 100 : Math.ceil(builder.bidFloor * 100);
            callback.handleBidResponse(new BidWithNotification(builder.placementId, price, UUID.randomUUID().toString()));
        });
    }

    private static boolean isBlank(String value) {
        return value == null || value.trim().isEmpty();
    }

    public static class Builder {
        private final String appId;
        private final String placementId;
        private final String bidderToken;
        private Double bidFloor;

        public Builder(String appId, String placementId, FacebookAdBidFormat format, String bidderToken) {
            this.appId = appId;
            this.placementId = placementId;
            this.bidderToken = bidderToken;
        }

        /**
         * These setters ignore their argument here, while in Bidding Kit they shape the bid
         * request, including its test mode, auction type, privacy flags, platform id and timeout.
         */
        public Builder setTestMode(boolean testMode) {
            return this;
        }

        public Builder setAuctionType(FBAdBidAuctionType auctionType) {
            return this;
        }

        public Builder setCoppa(boolean coppa) {
            return this;
        }

        public Builder setLimitedDataUse(boolean limitedDataUse) {
            return this;
        }

        public Builder setPlatformId(String platformId) {
            return this;
        }

        public Builder setTimeoutMs(int timeoutMs) {
            return this;
        }

        public Builder setBidFloor(double bidFloor) {
            this.bidFloor = bidFloor;
            return this;
        }

        public BidderWithNotifier buildWithNotifier() {
            return new FacebookBidder(this);
        }
    }
}
