package com.bytedance.sdk.openadsdk.mtestsuite.util;

import com.bytedance.sdk.openadsdk.api.init.PAGMSdk;
import com.bytedance.sdk.openadsdk.mediation.adapter.PAGMAdapter;
import com.bytedance.sdk.openadsdk.mtestsuite.model.AdnConfig;

import java.util.HashMap;
import java.util.Map;

/**
 * The SDK and adapter versions of each ADN, by its key.
 */
public class AdnVersionUtils {

    /** The mediation adapters registered, by ADN key. */
    public static final Map<String, PAGMAdapter> adapterMap = new HashMap<>();

    public static boolean usesMediationAdapter(int adnType) {
        return adnType == AdnConfig.TYPE_ADAPTER;
    }

    /** Null for a key the SDK has no version for. */
    public static String getSdkVersion(String adnKey) {
        return AdnInfoProvider.PANGLE.equals(adnKey) ? PAGMSdk.getSDKVersion() : null;
    }

    /** The SDK's own network needs no adapter: its adapter version is the SDK's. */
    public static String getAdapterVersion(String adnKey) {
        return getSdkVersion(adnKey);
    }
}
