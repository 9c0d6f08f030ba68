// Stand-in for Facebook Bidding Kit's BidWithNotification: one bid (price in cents per thousand
// impressions) and its payload for the ad load; the win/loss notice is taken and not kept.
package com.facebook.biddingkit.gen;

public class BidWithNotification {
    private final String placementId;
    private final double price;
    private final String payload;

    public BidWithNotification(String placementId, double price, String payload) {
        this.placementId = placementId;
        this.price = price;
        this.payload = payload;
    }

    public String getPlacementId() {
        return placementId;
    }

    public double getPrice() {
        return price;
    }

    public String getPayload() {
        return payload;
    }

    public String getCurrency() {
        return "USD";
    }

    public void notifyWin() {
    }

    public void notifyLoss() {
    }
}
