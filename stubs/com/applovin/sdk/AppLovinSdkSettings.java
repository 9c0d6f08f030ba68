// Stand-in for AppLovin's AppLovinSdkSettings: keeps the settings it is given (extra parameters
// are taken and not kept).
package com.applovin.sdk;

public class AppLovinSdkSettings {
    private String userIdentifier;
    private boolean muted;
    private boolean verboseLogging;

    public String getUserIdentifier() {
        return userIdentifier;
    }

    public void setUserIdentifier(String userIdentifier) {
        this.userIdentifier = userIdentifier;
    }

    public boolean isMuted() {
        return muted;
    }

    public void setMuted(boolean muted) {
        this.muted = muted;
    }

    public boolean isVerboseLogging() {
        return verboseLogging;
    }

    public void setVerboseLogging(boolean verboseLogging) {
        this.verboseLogging = verboseLogging;
    }

    public void setExtraParameter(String key, String value) {
    }
}
