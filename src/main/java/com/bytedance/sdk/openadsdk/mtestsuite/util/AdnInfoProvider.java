package com.bytedance.sdk.openadsdk.mtestsuite.util;

import com.bytedance.sdk.openadsdk.api.init.PAGMConfig;
import com.bytedance.sdk.openadsdk.api.init.PAGMSdk;
import com.bytedance.sdk.openadsdk.mtestsuite.model.AdRitInfo;
import com.bytedance.sdk.openadsdk.mtestsuite.model.AdnConfig;
import com.bytedance.sdk.openadsdk.mtestsuite.model.WaterfallConfig;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * What the SDK holds: its own network with the app id it was started with, each registered
 * adapter's network, and the ad units loads have asked for.
 */
public class AdnInfoProvider {

    public static final String PANGLE = "pangle";

    public static List<AdnConfig> getAdnConfigs() {
        List<AdnConfig> list = new ArrayList<>();
        PAGMConfig config = PAGMSdk.getConfig();
        list.add(new AdnConfig("Pangle", PANGLE, AdnConfig.TYPE_BUILT_IN, config == null ? null : config.getAppId(), null));
        for (String key : AdnVersionUtils.adapterMap.keySet()) {
            list.add(new AdnConfig(key, key, AdnConfig.TYPE_ADAPTER, null, null));
        }
        return list;
    }

    /** Each ad unit loads from one waterfall slot: the SDK's own network under the unit's id. */
    public static List<AdRitInfo> getRitInfos() {
        List<AdRitInfo> list = new ArrayList<>();
        for (Map.Entry<String, String> unit : PAGMSdk.getAdUnits().entrySet()) {
            int adType = "rewarded".equals(unit.getValue()) ? AdTypeUtils.REWARDED : AdTypeUtils.INTERSTITIAL;
            WaterfallConfig slot = new WaterfallConfig(unit.getKey(), "Pangle", 0, adType, false, 0);
            list.add(new AdRitInfo(unit.getKey(), adType, Collections.singletonList(slot)));
        }
        return list;
    }
}
