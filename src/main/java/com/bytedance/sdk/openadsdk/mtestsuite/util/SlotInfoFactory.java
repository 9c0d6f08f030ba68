/*
 * Builds the expected-callback rows for a slot: four common callbacks, any type-specific one, then
 * onAdDismissed last, each marked as expected.
 */
package com.bytedance.sdk.openadsdk.mtestsuite.util;

import com.bytedance.sdk.openadsdk.mtestsuite.model.CallbackItem;

import java.util.ArrayList;
import java.util.List;

/**
 * The callbacks a slot of each ad type reports, listed before its first load.
 */
public class SlotInfoFactory {

    public static List<CallbackItem> getCallbackItems(int adType) {
        List<String> names = new ArrayList<>();
        names.add("onAdLoaded");
        names.add("onAdShowed");
        names.add("onAdReturnRevenue");
        names.add("onAdClicked");
        // Rewarded gives six rows with onUserEarnedReward fifth; interstitial gives five, and
        // splash six with onAdSkip.
        if (adType == AdTypeUtils.REWARDED) {
            names.add("onUserEarnedReward");
        }
        if (adType == AdTypeUtils.SPLASH) {
            names.add("onAdSkip");
        }
        names.add("onAdDismissed");
        List<CallbackItem> items = new ArrayList<>();
        for (String name : names) {
            items.add(new CallbackItem(name, null, CallbackItem.STATE_EXPECTED));
        }
        return items;
    }
}
