package com.bytedance.sdk.openadsdk.mtestsuite.model;

import java.io.Serializable;

/**
 * One slot of an ad unit's waterfall: the network's slot id, its ad type, bidding and the state of
 * its last test load (0 not loaded, 1 loading, 2 loaded, 3 failed).
 */
public class WaterfallConfig implements Serializable {

    private final String slotId;
    private final String adnName;
    private final int adnIconRes;
    private final int adType;
    private final boolean bidding;
    private final int biddingType;
    private int loadStatus;

    public WaterfallConfig(String slotId, String adnName, int adnIconRes, int adType, boolean bidding, int biddingType) {
        this.slotId = slotId;
        this.adnName = adnName;
        this.adnIconRes = adnIconRes;
        this.adType = adType;
        this.bidding = bidding;
        this.biddingType = biddingType;
    }

    public String getSlotId() {
        return slotId;
    }

    public String getAdnName() {
        return adnName;
    }

    public int getAdnIconRes() {
        return adnIconRes;
    }

    public int getAdType() {
        return adType;
    }

    public boolean isBidding() {
        return bidding;
    }

    public int getBiddingType() {
        return biddingType;
    }

    public int getLoadStatus() {
        return loadStatus;
    }

    public void setLoadStatus(int loadStatus) {
        this.loadStatus = loadStatus;
    }
}
