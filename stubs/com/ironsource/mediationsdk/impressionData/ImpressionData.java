// Stand-in for IronSource's ImpressionData: one displayed ad's unit, network, placement and revenue.
package com.ironsource.mediationsdk.impressionData;

/**
 * Holds only six fields; the real IronSource class offers more, such as country and precision.
 */
public class ImpressionData {
    private final String mediationAdUnitId;
    private final String adNetwork;
    private final String instanceName;
    private final String placement;
    private final String auctionId;
    private final Double revenue;

    public ImpressionData(String mediationAdUnitId, String adNetwork, String instanceName,
                          String placement, String auctionId, Double revenue) {
        this.mediationAdUnitId = mediationAdUnitId;
        this.adNetwork = adNetwork;
        this.instanceName = instanceName;
        this.placement = placement;
        this.auctionId = auctionId;
        this.revenue = revenue;
    }

    public String getMediationAdUnitId() {
        return mediationAdUnitId;
    }

    public String getAdNetwork() {
        return adNetwork;
    }

    public String getInstanceName() {
        return instanceName;
    }

    public String getPlacement() {
        return placement;
    }

    public String getAuctionId() {
        return auctionId;
    }

    public Double getRevenue() {
        return revenue;
    }
}
