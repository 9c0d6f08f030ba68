// Stand-in for Facebook Bidding Kit's BidderWithNotifier.
package com.facebook.biddingkit.bidders;

public interface BidderWithNotifier {
    void retrieveBidWithNotificationCompleted(BidResponseCallback callback);
}
