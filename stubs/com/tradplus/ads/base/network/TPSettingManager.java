// Stand-in for TradPlus's TPSettingManager (not served): takes the user data it is given.
package com.tradplus.ads.base.network;

import com.tradplus.ads.base.network.response.UserDataInfo;

public class TPSettingManager {
    private static final TPSettingManager instance = new TPSettingManager();

    public static TPSettingManager getInstance() {
        return instance;
    }

    public void setUserDataInfo(UserDataInfo info) {
    }
}
