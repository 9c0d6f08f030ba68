// Stand-in for Facebook Bidding Kit's FBAdBidAuctionType.
package com.facebook.biddingkit.gen;

public enum FBAdBidAuctionType {
    FIRST_PRICE, SECOND_PRICE
}
