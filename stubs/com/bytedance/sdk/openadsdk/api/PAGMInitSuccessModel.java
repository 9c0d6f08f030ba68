// Stand-in for Pangle's PAGMInitSuccessModel: what a successful init reports (the app id).
package com.bytedance.sdk.openadsdk.api;

public class PAGMInitSuccessModel {
    private final String appId;

    public PAGMInitSuccessModel(String appId) {
        this.appId = appId;
    }

    public String getAppId() {
        return appId;
    }
}
