/*
 * Decides when an ad load starts and which bidder runs it, keeping a FIFO queue of aggregator
 * candidates, at most one in-flight bidder in bidding, and a capacity-limited MabWinners cache of
 * loaded bidders. refillCandidatesQueue queues configs in priority order. requestNext polls them,
 * derives a floor from the current winners, picks an ad unit and starts a load. onLoaded or
 * onLoadFailed must then report back with the bidder's id before the next requestNext can do
 * anything but return Busy. onShown swaps the queue for a single self-raise bid, and reset
 * destroys every bidder and rebuilds the queue.
 */
package guru.ads.fusion.engine.mab.base

import guru.ads.fusion.engine.AdPlatform
import guru.ads.fusion.engine.AdUnitSpec
import guru.ads.fusion.engine.AggregatorConfig
import guru.ads.fusion.utils.log.Logger
import java.util.LinkedList
import java.util.Queue
import kotlin.math.abs

/**
 * MabAuctioneer decides when an ad should be loaded and which MabBidder loads it.
 */
class MabAuctioneer<T : MabBidder>(
    engineId: Int,
    private val faUnitId: String,
    aggregatorConfigs: List<AggregatorConfig>,
    capacity: Int?,
    private val bidderFactory: (AggregatorConfig, AdUnitSpec) -> T?
) {
    /**
     * Busy means a load is in flight, CacheFull means the winner cache has no room, and
     * NoAvailableSource means the queue drained without any load starting.
     */
    enum class RequestResult {
        Success,
        Busy,
        CacheFull,
        NoAvailableSource,
    }

    private val tag = "MabAuctioneer@$engineId"

    /**
     * Ascending priority, so refills enqueue the lowest priority value first.
     */
    private val priorityAggregators = aggregatorConfigs.sortedBy { it.priority }

    /**
     * Polled by internalRequestNext; a candidate that is skipped or fails is not put back, so it
     * returns only with a later refill.
     */
    private val candidatesQueue: Queue<AggregatorBid> = LinkedList()

    /**
     * Bidders are cached per aggregator and ad unit and reused by obtainBidder; only reset
     * destroys them and clears the map.
     */
    private val bidders = hashMapOf<String, T>()
    private val winners = MabWinners<T>(capacity) { bidder ->
        onCacheEvict(bidder)
    }
    private val retryGate = RetryGate()

    /**
     * For example, aggregator a1 and ad unit u1 give the key a1:u1.
     */
    private fun buildBidderKey(config: AggregatorConfig, adUnitSpec: AdUnitSpec): String {
        return "${config.aggregatorId}:${adUnitSpec.adUnitId}"
    }

    // bidder that is currently loading
    private var bidding: T? = null

    /**
     * For each candidate, the state log shows the self-raise rate when the bid is self-raise and
     * that rate is set, otherwise the regular raiseRate, followed by tier and self-raise markers.
     */
    private fun buildStateLog(): CharSequence {
        return StringBuilder().apply {
            append("faUnitId($faUnitId), ")
            append(winners.buildStateLog())
            append(", ")
            append("bidding[")
            if (bidding == null) append("null") else append(bidding)
            append("], ")
            append("candidates[")
            candidatesQueue.forEach { bid ->
                append(bid.config.aggregatorId)
                append("(")
                val selfRaiseRate = bid.config.selfRaiseRate
                append(
                    if (bid.useSelfRaise && selfRaiseRate != null) {
                        selfRaiseRate
                    } else {
                        bid.config.raiseRate
                    }
                )
                if (bid.useSelfRaise) {
                    if (!bid.config.selfRaiseRateTiers.isNullOrEmpty()) append(" tiered")
                } else {
                    if (!bid.config.raiseRateTiers.isNullOrEmpty()) append(" tiered")
                }
                if (bid.useSelfRaise) append(" self-raise")
                append("), ")
            }
            append("]")
        }
    }

    val hasWinner: Boolean
        get() = !winners.isEmpty()

    /**
     * Need to call immediately when an ad is rendered and shown to user
     */
    fun onShown(winner: T) {
        logI("winner shown, $winner")
        logState()
        // The queue is cleared, so regular candidates are dropped until the next
        // refillCandidatesQueue, and only the shown winner's config may be requeued as a
        // self-raise bid whose floor is that winner's revenue.
        retryGate.onAdShown()
        candidatesQueue.clear()
        if (winner.config.hasSelfRaiseConfig) {
            candidatesQueue.add(
                AggregatorBid(
                    config = winner.config,
                    useSelfRaise = true,
                    selfRaiseFloor = winner.revenue,
                    reason = RequestReason.SHOW,
                )
            )
        }
    }

    fun peekMaxRevenue(): T? {
        return winners.peekMaxRevenue()
    }

    /**
     * Arrange all ad source candidates in priority for next bidding
     */
    fun refillCandidatesQueue(reason: RequestReason? = null) {
        logI("refilling candidates")
        logState()
        // The whole refill is skipped on a full cache, and fillCandidate repeats the capacity
        // check for each config.
        if (!winners.hasCapacity()) {
            logD("refilling skipped because winner cache is full")
            return
        }

        priorityAggregators.forEach { config ->
            fillCandidate(
                AggregatorBid(
                    config,
                    useSelfRaise = false,
                    reason = reason
                )
            )
        }

        logI("candidates refilled")
        logState()
    }

    fun pollMaxRevenue(): T? {
        return winners.pollMaxRevenue()
    }

    /**
     * Start loading an ad with next bidder if current bids has not been filled,
     * otherwise do nothing
     */
    fun requestNext(): RequestResult {
        logI("requestNext")
        val result = internalRequestNext()
        logI("requestNext result $result")
        return result
    }

    private fun internalRequestNext(): RequestResult {
        // Only one load may run at a time; bidding is cleared only by onLoaded, onLoadFailed or
        // reset.
        if (bidding != null) {
            return RequestResult.Busy
        }

        if (!winners.hasCapacity()) {
            logD("requestNext paused because winner cache is full")
            return RequestResult.CacheFull
        }

        // Each pass consumes one candidate, and the loop continues until a load starts, the cache
        // fills or the queue empties.
        while (candidatesQueue.isNotEmpty()) {
            if (!winners.hasCapacity()) {
                logD("requestNext paused because winner cache is full")
                return RequestResult.CacheFull
            }
            val bid = candidatesQueue.poll() ?: continue
            // Aggregators that already have a cached winner are skipped.
            if (winners.contains(bid.config.aggregatorId)) {
                logD("requestNext - aggregator ${bid.config.aggregatorId} already filled, skip")
                continue
            }

            runCatching {
                // The self-raise floor (the shown winner's revenue) takes precedence; otherwise
                // configs with the priority floor strategy pass their priority to maxRevenue, and
                // all others use the overall maximum.
                val floor = bid.selfRaiseFloor ?: if (bid.config.capabilities.contains(AggregatorConfig.CAPABILITY_FLOOR_STRATEGY_PRIORITY)) {
                    winners.maxRevenue(bid.config.priority)
                } else {
                    winners.maxRevenue()
                }

                // A null result here reaches onSuccess as null, so the candidate is dropped and
                // the loop moves on.
                val adUnitSpec = bid.config.selectAdUnitSpec(floor, bid.useSelfRaise) ?: return@runCatching null
                if (winners.containsAdUnitId(adUnitSpec.adUnitId)) {
                    logD("requestNext - adUnitId ${adUnitSpec.adUnitId} already filled, skip")
                    return@runCatching null
                }

                logD("selected ${adUnitSpec.adUnitId} with ${adUnitSpec.floorEcpm} in capabilities ${bid.config.capabilities}")

                // A null bidder from the factory makes started null, so this candidate is skipped
                // as well.
                val bidder = obtainBidder(bid.config, adUnitSpec)

                val raiseRate = bid.raiseRate(floor)
                val started = bidder?.load(
                    MabBiddingRequest(
                        reason = bid.reason,
                        requiredFloorPrice = when {
                            // The precise floor wins over the fixed one; for example, floor 2.0
                            // with raiseRate 1.2 asks for 2.4, the fixed option sends the chosen
                            // spec's floor, and with neither set the value is null.
                            bid.config.enablePreciseFloorPrice -> floor * raiseRate
                            bid.config.enableFixedFloorPrice -> adUnitSpec.floor
                            else -> null
                        },
                        extraStats = winners.peekMaxRevenue().let { prevWinner ->
                            MabBiddingRequestExtraStats(
                                raiseRate,
                                prevWinner?.revenue,
                                prevWinner?.aggregatorId,
                            )
                        },
                        isSelfRaise = bid.useSelfRaise,
                    )
                )
                // Only an explicit true counts as started; false or a missing bidder yields null.
                if (started == true) bidder else null
            }.fold(
                onSuccess = { loadedBidder ->
                    if (loadedBidder != null) {
                        // The inline fold lets this return leave internalRequestNext directly,
                        // leaving the remaining candidates queued for later calls.
                        bidding = loadedBidder
                        return RequestResult.Success
                    }
                },
                onFailure = { error ->
                    logE("bidding in bidder ${bid.config.aggregatorId} throws an exception", error)
                },
            )
        }

        return RequestResult.NoAvailableSource
    }

    fun evictCache() {
        winners.evictCache()
    }

    /**
     * Need to call immediately once bidder received an onLoaded() callback of one aggregator
     */
    fun onLoaded(bidderId: Int) {
        logI("onLoaded $bidderId")

        // A mismatched id is logged and ignored, leaving bidding unchanged; on a match, bidding is
        // cleared even if the full cache rejects the bidder.
        if (bidding?.id == bidderId) {
            if (!winners.add(bidding!!)) {
                logD("onLoaded bidder $bidderId rejected because winner cache is full")
            }
            bidding = null
        } else {
            logW("onLoaded bidderId mismatch ${bidding?.id} != $bidderId")
        }

        logState()
    }

    /**
     * Need to call immediately once bidder received an onAdLoadFailed() callback of one aggregator
     */
    fun onLoadFailed(bidderId: Int) {
        logI("onLoadFailed $bidderId")

        if (bidding?.id == bidderId) {
            // Failure only frees the slot; the failed candidate has already left the queue.
            bidding = null
        } else {
            logW("onLoadFailed bidderId mismatch ${bidding?.id} != $bidderId")
        }

        logState()
    }

    /**
     * Reset everything and re-initialize it, all bidders will be destroyed
     */
    fun reset() {
        logI("reset")

        // Cached bidders are destroyed first, then the in-flight one, before all state is cleared
        // and the queue is rebuilt with a null reason.
        bidders.forEach { (_, bidder) -> bidder.destroy() }
        bidding?.destroy()
        bidding = null

        winners.clear()
        bidders.clear()
        candidatesQueue.clear()

        refillCandidatesQueue()
    }

    /**
     * Called when a bidder is evicted from the winner cache; currently does nothing
     */
    private fun onCacheEvict(bidder: MabBidder) {
    }

    /**
     * Checks run in order: cache room, aggregator already a winner, aggregator currently loading,
     * then the retry gate.
     */
    private fun fillCandidate(bid: AggregatorBid) {
        val config = bid.config
        if (!winners.hasCapacity()) {
            logD("refilling - cache full, skip")
        } else if (winners.contains(config.aggregatorId)) {
            logD("refilling - ${config.aggregatorId} filled, skip")
        } else if (bidding?.aggregatorId == config.aggregatorId) {
            logW("refilling - ${config.aggregatorId} is loading, skip")
        } else {
            // For deferred configs, the retry use is recorded at enqueue time, before any load
            // runs, so a later refill skips the aggregator until onShown calls onAdShown.
            if (config.getDeferRetryUntilShown()) {
                if (!retryGate.canRetry(config.aggregatorId)) {
                    logD("refilling - ${config.aggregatorId} deferred until next shown")
                    return
                }
                retryGate.markRetryUsed(config.aggregatorId)
            }
            logD("refilling - ${config.aggregatorId} added to queue")
            candidatesQueue.add(bid)
        }
    }

    /**
     * Factory results are cached only when non-null, so a null result triggers a new factory call
     * on the next request.
     */
    private fun obtainBidder(config: AggregatorConfig, adUnitSpec: AdUnitSpec): T? {
        val key = buildBidderKey(config, adUnitSpec)
        return bidders[key] ?: bidderFactory(config, adUnitSpec)?.also { bidder ->
            bidders[key] = bidder
        }
    }

    private fun logD(message: String) = Logger.d(tag, message)
    private fun logE(message: String, error: Throwable? = null) = Logger.e(tag, message, error)
    private fun logI(message: String) = Logger.i(tag, message)
    private fun logW(message: String) = Logger.w(tag, message)

    private fun logState() {
        logI("mab state: ${buildStateLog()}")
    }
}

/**
 * Compares the config's adPlatform string with the adMob enum name.
 */
fun AggregatorConfig.getDeferRetryUntilShown(): Boolean {
    return adPlatform == AdPlatform.adMob.name
}

// select the ad source with floor closest to desiredFloor
// returns null if there are no ad units
private fun AggregatorConfig.selectAdUnitSpec(desiredFloor: Double, isSelfRaise: Boolean = false): AdUnitSpec? {
    if (adUnitIds.isEmpty()) {
        return null
    }

    // The desired floor is scaled by the selected raise rate before matching.
    val adjustedFloor = desiredFloor * selectedRaiseRate(desiredFloor, isSelfRaise)

    // Only the first spec whose floor reaches the adjusted floor and the spec just before it are
    // compared; for example, floors 1, 2 and 4 with adjusted 3.5 pick 4 (0.5 vs 1.5), while
    // adjusted 2.9 picks 2 (1.1 vs 0.9), and ties take the higher spec.
    val indexOfFirstGreaterOrEqual = adUnitIds.indexOfFirst { adUnitSpec: AdUnitSpec ->
        adUnitSpec.floor >= adjustedFloor
    }

    return when {
        // When no floor reaches the target, the last spec is used.
        indexOfFirstGreaterOrEqual == -1 -> adUnitIds.last()

        indexOfFirstGreaterOrEqual == 0 -> adUnitIds.first()

        else -> {
            val curFloor = adUnitIds[indexOfFirstGreaterOrEqual].floor
            val previousFloor = adUnitIds[indexOfFirstGreaterOrEqual - 1].floor

            val deltaOnCur = abs(adjustedFloor - curFloor)
            val deltaOnPrevious = abs(previousFloor - adjustedFloor)

            if (deltaOnCur <= deltaOnPrevious) {
                adUnitIds[indexOfFirstGreaterOrEqual]
            } else {
                adUnitIds[indexOfFirstGreaterOrEqual - 1]
            }
        }
    }
}
