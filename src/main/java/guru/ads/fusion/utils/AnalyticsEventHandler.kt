package guru.ads.fusion.utils

/**
 * Receives the SDK's analytics events (see FusionAdsSdk.initialize).
 */
interface AnalyticsEventHandler {
    fun onEvent(name: String, params: Map<String, Any?>?)
}
