package com.bytedance.sdk.openadsdk.mtestsuite.model;

import java.io.Serializable;
import java.util.List;

/**
 * One ad unit (rit): its id, ad type and the waterfall slots it loads from.
 */
public class AdRitInfo implements Serializable {

    private final String ritId;
    private final int adType;
    private final List<WaterfallConfig> slots;

    public AdRitInfo(String ritId, int adType, List<WaterfallConfig> slots) {
        this.ritId = ritId;
        this.adType = adType;
        this.slots = slots;
    }

    public String getRitId() {
        return ritId;
    }

    public int getAdType() {
        return adType;
    }

    public List<WaterfallConfig> getSlots() {
        return slots;
    }
}
