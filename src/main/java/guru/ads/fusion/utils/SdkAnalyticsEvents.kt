/*
 * Thin wrappers that each send one fixed event name through AnalyticsEvents.onEvent. The ad unit
 * id is passed through even when it is null, and ads_loaded and ads_imp also carry the ad type's
 * label as ad_format.
 */
package guru.ads.fusion.utils

import guru.ads.fusion.engine.AdType

/**
 * Events the engines and the SDK report through [AnalyticsEvents].
 */
internal object SdkAnalyticsEvents {
    fun adsLoaded(adType: AdType, adUnitId: String?) =
        AnalyticsEvents.onEvent("ads_loaded", "ad_format" to adType.label, "ad_unit_name" to adUnitId)

    fun adsImp(adType: AdType, adUnitId: String?) =
        AnalyticsEvents.onEvent("ads_imp", "ad_format" to adType.label, "ad_unit_name" to adUnitId)

    fun radsLoaded(adUnitId: String?) = AnalyticsEvents.onEvent("rads_loaded", "ad_unit_name" to adUnitId)

    fun radsImp(adUnitId: String?) = AnalyticsEvents.onEvent("rads_imp", "ad_unit_name" to adUnitId)

    /**
     * The duration goes out as a Long under the key duration, exactly as the caller measured it.
     */
    fun faAuditSdkInit(durationMillis: Long) =
        AnalyticsEvents.onEvent("fa_audit_sdk_init", "duration" to durationMillis)
}
