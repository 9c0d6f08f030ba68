// Stand-in for Pangle's PAGMConfig: the app id and the debug-log switch.
package com.bytedance.sdk.openadsdk.api.init;

public class PAGMConfig {
    private final String appId;
    private final boolean debugLog;

    private PAGMConfig(String appId, boolean debugLog) {
        this.appId = appId;
        this.debugLog = debugLog;
    }

    public String getAppId() {
        return appId;
    }

    public boolean isDebugLog() {
        return debugLog;
    }

    public static class Builder {
        private String appId;
        private boolean debugLog;

        public Builder appId(String appId) {
            this.appId = appId;
            return this;
        }

        public Builder debugLog(boolean debugLog) {
            this.debugLog = debugLog;
            return this;
        }

        public PAGMConfig build() {
            return new PAGMConfig(appId, debugLog);
        }
    }
}
