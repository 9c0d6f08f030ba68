// Stand-in for the ad SDK's internal PAGMAdapter: a network adapter and the versions it reports.
package com.bytedance.sdk.openadsdk.mediation.adapter;

public abstract class PAGMAdapter {
    public abstract String getSDKVersionInfo();

    public abstract String getAdapterVersion();
}
