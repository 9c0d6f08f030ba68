// Stand-in for Pangle's PAGRewardedRequest (it carries nothing the project sets).
package com.bytedance.sdk.openadsdk.api.reward;

public class PAGRewardedRequest {
}
