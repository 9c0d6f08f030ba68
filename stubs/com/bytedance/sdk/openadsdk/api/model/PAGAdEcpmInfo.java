// Stand-in for Pangle's PAGAdEcpmInfo: the network, placement and revenue (as text) of one ad.
package com.bytedance.sdk.openadsdk.api.model;

public class PAGAdEcpmInfo {
    private final String adnName;
    private final String placement;
    private final String revenue;

    public PAGAdEcpmInfo(String adnName, String placement, String revenue) {
        this.adnName = adnName;
        this.placement = placement;
        this.revenue = revenue;
    }

    public String getAdnName() {
        return adnName;
    }

    public String getPlacement() {
        return placement;
    }

    public String getRevenue() {
        return revenue;
    }
}
