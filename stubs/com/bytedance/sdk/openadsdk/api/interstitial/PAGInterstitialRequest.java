// Stand-in for Pangle's PAGInterstitialRequest (it carries nothing the project sets).
package com.bytedance.sdk.openadsdk.api.interstitial;

public class PAGInterstitialRequest {
}
