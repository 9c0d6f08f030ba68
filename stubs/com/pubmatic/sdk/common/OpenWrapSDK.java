// Stand-in for PubMatic OpenWrap's OpenWrapSDK (not served): takes the user ids and app info it is given.
package com.pubmatic.sdk.common;

import com.pubmatic.sdk.common.models.POBApplicationInfo;
import com.pubmatic.sdk.common.models.POBExternalUserId;

public class OpenWrapSDK {
    public static void addExternalUserId(POBExternalUserId userId) {
    }

    public static void setApplicationInfo(POBApplicationInfo info) {
    }
}
