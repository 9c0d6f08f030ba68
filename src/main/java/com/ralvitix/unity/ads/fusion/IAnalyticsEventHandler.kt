package com.ralvitix.unity.ads.fusion

/**
 * Unity's receiver of the ads SDK's analytics events; params come as a JSON object or null.
 */
interface IAnalyticsEventHandler {
    fun onEvent(name: String, paramsJson: String?)
}
