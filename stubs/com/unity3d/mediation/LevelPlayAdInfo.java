// Stand-in for Unity LevelPlay's LevelPlayAdInfo: one ad the stand-in made from its ad unit (a
// fixed small revenue: the requests carry no floor), and the placement it was shown for.
package com.unity3d.mediation;

import com.ironsource.mediationsdk.IronSource;
import com.ironsource.mediationsdk.impressionData.ImpressionData;
import java.util.UUID;

public class LevelPlayAdInfo {
    private final String adUnitId;
    private final String placementName;
    private final String auctionId;
    private final double revenue;

    public LevelPlayAdInfo(String adUnitId) {
        this(adUnitId, null, UUID.randomUUID().toString(), 0.001);
    }

    private LevelPlayAdInfo(String adUnitId, String placementName, String auctionId, double revenue) {
        this.adUnitId = adUnitId;
        this.placementName = placementName;
        this.auctionId = auctionId;
        this.revenue = revenue;
    }

    /** The same ad, shown for a placement. */
    public LevelPlayAdInfo withPlacement(String placementName) {
        return new LevelPlayAdInfo(adUnitId, placementName, auctionId, revenue);
    }

    /** The stand-in's own hook: this ad's impression, to IronSource's impression-data listeners. */
    public void reportImpression() {
        IronSource.reportImpression(new ImpressionData(adUnitId, getAdNetwork(), getInstanceName(),
                placementName, auctionId, revenue));
    }

    public String getAdUnitId() {
        return adUnitId;
    }

    public String getAdNetwork() {
        return "ironSource";
    }

    public String getInstanceName() {
        return adUnitId;
    }

    public String getPlacementName() {
        return placementName;
    }

    public String getAuctionId() {
        return auctionId;
    }

    public Double getRevenue() {
        return revenue;
    }
}
