package com.bytedance.sdk.openadsdk.mtestsuite.model;

import java.io.Serializable;

/**
 * One ad network (ADN) as the suite lists it: its name, key, how it is integrated and its app
 * credentials.
 */
public class AdnConfig implements Serializable {

    /** Built into the SDK: versions are looked up by key. */
    public static final int TYPE_BUILT_IN = 1;
    /** Integrated through a mediation adapter registered under its key. */
    public static final int TYPE_ADAPTER = 2;

    private final String adnName;
    private final String adnKey;
    private final int adnType;
    private final String appId;
    private final String appKey;

    public AdnConfig(String adnName, String adnKey, int adnType, String appId, String appKey) {
        this.adnName = adnName;
        this.adnKey = adnKey;
        this.adnType = adnType;
        this.appId = appId;
        this.appKey = appKey;
    }

    public String getAdnName() {
        return adnName;
    }

    public String getAdnKey() {
        return adnKey;
    }

    public int getAdnType() {
        return adnType;
    }

    public String getAppId() {
        return appId;
    }

    public String getAppKey() {
        return appKey;
    }
}
