/*
 * Sends four ad lifecycle analytics events for the bidding engine (fa_load, fa_loaded, fa_failed
 * and fa_imp) through AnalyticsEvents.onEvent. Each builds a flat map with the same core keys:
 * unit id, aggregator id, optional stats fields, required floor, self-raise flag, ad format label
 * and a shortened ad unit name. Optional values are added only when non-null, so a missing value
 * leaves its key out instead of sending null. fa_loaded and fa_failed are not sent at all when
 * duration is null. Load and impression events add their own extras: request type, ad source and
 * price.
 */
package guru.ads.fusion.engine.mab.base

import guru.ads.fusion.engine.AdType
import guru.ads.fusion.utils.AnalyticsEvents

object MabAnalyticEvents {

    // Для идентификаторов вида "ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX" оставляет только часть после '/'
    private fun shrinkIfAppManager(name: String): String {
        var result = name
        // The prefix has 11 characters plus 16 digits, so '/' sits at index 27 and ten characters
        // follow for 38 in total. substring(28) keeps those ten. Any other shape is returned
        // unchanged.
        if (result.startsWith("ca-app-pub-") && result.length == 38 && result[27] == '/') {
            result = result.substring(28)
        }
        return result
    }

    fun faFailed(
        faUnitId: String,
        adType: AdType,
        aggregatorId: String,
        adUnitId: String,
        isSelfRaise: Boolean,
        duration: Long?,
        errorCode: Int,
        stats: MabBiddingRequestExtraStats?,
        requiredFloor: Double?,
    ) {
        // A null duration drops the event entirely.
        duration ?: return
        val map = mutableMapOf<String, Any?>()
        map["fa_unitid"] = faUnitId
        map["aggregator_id"] = aggregatorId
        map["duration"] = duration
        // Each stats field is added separately, so a stats object with some fields null yields
        // only the present keys.
        stats?.peakPrice?.let { map["peak_price"] = it }
        stats?.raiseRate?.let { map["raise_rate"] = it }
        stats?.peakAggregatorId?.let { map["peak_agg_id"] = it }
        requiredFloor?.let { map["required_floor"] = it }
        // The flag and error code are sent as strings, while duration and prices stay numeric.
        map["is_self_raise"] = isSelfRaise.toString()
        map["ad_format"] = adType.label
        map["ad_unit_name"] = shrinkIfAppManager(adUnitId)
        map["error_code"] = errorCode.toString()

        // toMap() passes a read-only copy rather than the mutable builder.
        AnalyticsEvents.onEvent("fa_failed", map.toMap())
    }

    /**
     * Логирует событие `fa_imp`.
     */
    fun faImp(
        faUnitId: String,
        adType: AdType,
        contentName: String?,
        aggregatorId: String,
        adUnitId: String,
        isSelfRaise: Boolean,
        stats: MabBiddingRequestExtraStats?,
        requiredFloor: Double?,
        adPrice: Double,
    ) {
        // Unlike fa_loaded, this event has no duration and no early return, so it is always sent.
        val map = mutableMapOf<String, Any?>()
        map["fa_unitid"] = faUnitId
        map["aggregator_id"] = aggregatorId
        stats?.peakPrice?.let { map["peak_price"] = it }
        stats?.raiseRate?.let { map["raise_rate"] = it }
        stats?.peakAggregatorId?.let { map["peak_agg_id"] = it }
        requiredFloor?.let { map["required_floor"] = it }
        map["is_self_raise"] = isSelfRaise.toString()
        map["ad_format"] = adType.label
        map["ad_unit_name"] = shrinkIfAppManager(adUnitId)
        // A null content name is reported as "unknown", and value carries the ad price.
        map["ad_source"] = contentName ?: "unknown"
        map["value"] = adPrice

        AnalyticsEvents.onEvent("fa_imp", map.toMap())
    }

    fun faLoad(
        faUnitId: String,
        adType: AdType,
        aggregatorId: String,
        adUnitId: String,
        isSelfRaise: Boolean,
        stats: MabBiddingRequestExtraStats?,
        requiredFloor: Double?,
        reason: RequestReason?,
    ) {
        val map = mutableMapOf<String, Any?>()
        map["fa_unitid"] = faUnitId
        map["aggregator_id"] = aggregatorId
        // req_type is included only when a reason is given, and it takes the reason's statsName.
        reason?.apply {
            map["req_type"] = statsName
        }
        stats?.peakPrice?.let { map["peak_price"] = it }
        stats?.raiseRate?.let { map["raise_rate"] = it }
        stats?.peakAggregatorId?.let { map["peak_agg_id"] = it }
        requiredFloor?.let { map["required_floor"] = it }
        map["is_self_raise"] = isSelfRaise.toString()
        map["ad_format"] = adType.label
        map["ad_unit_name"] = shrinkIfAppManager(adUnitId)

        AnalyticsEvents.onEvent("fa_load", map.toMap())
    }

    fun faLoaded(
        faUnitId: String,
        adType: AdType,
        contentName: String?,
        aggregatorId: String,
        adUnitId: String,
        isSelfRaise: Boolean,
        duration: Long?,
        stats: MabBiddingRequestExtraStats?,
        requiredFloor: Double?,
        adPrice: Double,
    ) {
        // Like faFailed, this is skipped when no duration was measured.
        duration ?: return
        val map = mutableMapOf<String, Any?>()
        map["fa_unitid"] = faUnitId
        map["aggregator_id"] = aggregatorId
        map["duration"] = duration
        stats?.peakPrice?.let { map["peak_price"] = it }
        stats?.raiseRate?.let { map["raise_rate"] = it }
        stats?.peakAggregatorId?.let { map["peak_agg_id"] = it }
        requiredFloor?.let { map["required_floor"] = it }
        map["is_self_raise"] = isSelfRaise.toString()
        map["ad_format"] = adType.label
        map["ad_unit_name"] = shrinkIfAppManager(adUnitId)
        // These two keys are the same as in faImp.
        map["ad_source"] = contentName ?: "unknown"
        map["value"] = adPrice
        AnalyticsEvents.onEvent("fa_loaded", map.toMap())
    }
}
