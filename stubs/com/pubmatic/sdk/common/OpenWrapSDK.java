// Stand-in for PubMatic OpenWrap's OpenWrapSDK (not served): keeps the user ids and app info it is given.
package com.pubmatic.sdk.common;

import com.pubmatic.sdk.common.models.POBApplicationInfo;
import com.pubmatic.sdk.common.models.POBExternalUserId;
import java.util.ArrayList;
import java.util.List;

public class OpenWrapSDK {
    private static final List<POBExternalUserId> externalUserIds = new ArrayList<>();
    private static POBApplicationInfo applicationInfo;

    public static void addExternalUserId(POBExternalUserId userId) {
        externalUserIds.add(userId);
    }

    public static List<POBExternalUserId> getExternalUserIds() {
        return externalUserIds;
    }

    public static void setApplicationInfo(POBApplicationInfo info) {
        applicationInfo = info;
    }

    public static POBApplicationInfo getApplicationInfo() {
        return applicationInfo;
    }
}
