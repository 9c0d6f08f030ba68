package com.ralvitix.unity.ads.fusion

/**
 * Unity's receiver of engine events: the listener method's name (e.g. "onAdLoaded") and its
 * arguments as JSON.
 */
interface IRelayEventHandler {
    fun onEvent(eventName: String, payloadJson: String)
}
