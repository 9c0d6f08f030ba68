// Stand-in for Pangle's PangleAd: what every loaded Pangle ad is.
package com.bytedance.sdk.openadsdk.api;

public interface PangleAd {
}
