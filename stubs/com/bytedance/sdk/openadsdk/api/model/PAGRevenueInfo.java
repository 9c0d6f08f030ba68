// Stand-in for Pangle's PAGRevenueInfo: the winning bid of a loaded ad, made from its ad unit id
// with a fixed small revenue (the requests carry no floor).
package com.bytedance.sdk.openadsdk.api.model;

public class PAGRevenueInfo {
    private final PAGAdEcpmInfo winEcpm;

    public PAGRevenueInfo(String adUnitId) {
        winEcpm = new PAGAdEcpmInfo("pangle", adUnitId, "0.001");
    }

    public PAGAdEcpmInfo getWinEcpm() {
        return winEcpm;
    }
}
