package com.ralvitix.unity.ads.fusion

import guru.ads.fusion.utils.GsonUtil

/**
 * Hands the ads SDK's analytics events on to Unity.
 */
internal class AnalyticsEventHandler(
    private val handler: IAnalyticsEventHandler
) : guru.ads.fusion.utils.AnalyticsEventHandler {
    override fun onEvent(name: String, params: Map<String, Any?>?) {
        handler.onEvent(name, params?.let { GsonUtil.gson.toJson(it) })
    }
}
