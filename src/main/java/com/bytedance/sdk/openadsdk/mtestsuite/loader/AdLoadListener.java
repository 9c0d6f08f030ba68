package com.bytedance.sdk.openadsdk.mtestsuite.loader;

import com.bytedance.sdk.openadsdk.api.model.PAGErrorModel;

/**
 * Hears a test ad's load result and its later events; a null errorModel means success.
 */
public interface AdLoadListener {

    void onLoadResult(String event, PAGErrorModel errorModel);

    void onAdEvent(String event, PAGErrorModel errorModel);
}
