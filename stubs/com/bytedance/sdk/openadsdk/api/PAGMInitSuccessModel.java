// Stand-in for Pangle's PAGMInitSuccessModel: what a successful init reports (nothing here).
package com.bytedance.sdk.openadsdk.api;

public class PAGMInitSuccessModel {
}
