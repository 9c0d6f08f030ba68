// Stand-in for Pangle's PAGMConfig: the app id (the debug-log switch is taken and not kept).
package com.bytedance.sdk.openadsdk.api.init;

public class PAGMConfig {
    private final String appId;

    private PAGMConfig(String appId) {
        this.appId = appId;
    }

    public String getAppId() {
        return appId;
    }

    public static class Builder {
        private String appId;

        public Builder appId(String appId) {
            this.appId = appId;
            return this;
        }

        public Builder debugLog(boolean debugLog) {
            return this;
        }

        public PAGMConfig build() {
            return new PAGMConfig(appId);
        }
    }
}
