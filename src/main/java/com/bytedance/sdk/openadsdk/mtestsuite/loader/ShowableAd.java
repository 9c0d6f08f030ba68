package com.bytedance.sdk.openadsdk.mtestsuite.loader;

import android.app.Activity;
import android.view.ViewGroup;

import com.bytedance.sdk.openadsdk.api.banner.PAGBannerSize;
import com.bytedance.sdk.openadsdk.api.model.PAGAdEcpmInfo;
import com.bytedance.sdk.openadsdk.mtestsuite.model.WaterfallConfig;

/**
 * A test ad for one slot: loads, then shows (in the container for ads shown in a view), reporting
 * every result and event to its listener.
 */
public abstract class ShowableAd {

    public abstract void load(Activity activity, WaterfallConfig config, PAGBannerSize bannerSize, AdLoadListener listener);

    public abstract void show(Activity activity, ViewGroup container);

    /** The loaded ad's network, placement and revenue, or null before a load. */
    public abstract PAGAdEcpmInfo getEcpmInfo();
}
