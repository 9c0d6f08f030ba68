package guru.ads.fusion.engine.mab.base

/**
 * Bidding request stats.
 *
 * @param raiseRate raise rate; null when data is unavailable.
 * @param peakPrice peak price; null when unavailable.
 * @param peakAggregatorId aggregator that produced [peakPrice]; null by default.
 */
public data class MabBiddingRequestExtraStats(
    val raiseRate: Double?,
    val peakPrice: Double?,
    val peakAggregatorId: String? = null,
)
