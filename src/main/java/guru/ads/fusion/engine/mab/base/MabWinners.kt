package guru.ads.fusion.engine.mab.base

/**
 * The winners class of the MAB algorithm.
 */
internal class MabWinners<T : MabBidder>(
    private val maxCacheCount: Int?,
    private val onEvict: (T) -> Unit,
) {

    /**
     * Keyed by aggregatorId, so each aggregator holds at most one winner and a later add for the
     * same id replaces it.
     */
    private val winners = mutableMapOf<String, T>()

    /**
     * A null, zero or negative maxCacheCount means no limit.
     */
    private val cacheLimit
        get() = maxCacheCount?.takeIf { it > 0 }

    /**
     * add a new winner to buffer. if buffer is full, the winner with the lowest revenue
     * may be replaced, otherwise add failed.
     *
     * note: this method will perform a cache eviction before the add.
     *
     * @see [evictCache]
     * @return true if add success, false means buffer is full, and bidder is ignored.
     */
    fun add(bidder: T): Boolean {
        // Evicting first keeps expired winners from taking slots the new bidder could use.
        evictCache()
        val maxCount = cacheLimit
        if (maxCount == null) {
            winners[bidder.aggregatorId] = bidder
            return true
        }
        // Replacing an existing aggregatorId doesn't grow the map, so it is accepted even when
        // full.
        if (winners.containsKey(bidder.aggregatorId) || winners.size < maxCount) {
            winners[bidder.aggregatorId] = bidder
            return true
        }
        // Picks the lowest revenue; on a tie the higher priority counts as lower, e.g. (1.0, p3)
        // is picked over (1.0, p1).
        val oldestWinner = winners.values.minWithOrNull { a, b ->
            val flag = if (a.revenue == b.revenue) {
                // larger priority first.
                a.config.priority > b.config.priority
            } else {
                // smaller revenue first.
                a.revenue < b.revenue
            }
            if (flag) -1 else 1
        }
        if (oldestWinner?.compareRevenue(bidder) == true) {
            winners.remove(oldestWinner.aggregatorId)?.let { onEvict(it) }
            winners[bidder.aggregatorId] = bidder
            return true
        } else {
            // A rejected bidder goes to onEvict too, so each incoming bidder is either stored or
            // handed to onEvict.
            onEvict(bidder)
            return false
        }
    }

    /**
     * No eviction here, so expired winners may show, e.g. "winners[a(1.5),b(0.8),](2/3)"; the
     * count suffix appears only with a limit.
     */
    fun buildStateLog(): CharSequence {
        val sb = StringBuilder()
        sb.append("winners[")
        winners.entries.forEach {
            sb.append(it.key).append("(").append(it.value.revenue).append("),")
        }
        sb.append("]")
        cacheLimit?.takeIf { it > 0 }?.let {
            sb.append("(").append(winners.size).append("/").append(it).append(")")
        }
        return sb.toString()
    }

    /**
     * Entries are dropped without calling onEvict.
     */
    fun clear() {
        winners.clear()
    }

    fun contains(aggregatorId: String): Boolean {
        evictCache()
        return winners.containsKey(aggregatorId)
    }

    fun containsAdUnitId(adUnitId: String): Boolean {
        evictCache()
        return winners.values.any { it.adUnitId == adUnitId }
    }

    /**
     * Removing through the values view deletes the map entries; each evicted bidder is passed to
     * onEvict.
     */
    fun evictCache() {
        // anything not known to be unexpired is evicted
        winners.values.removeAll {
            if (it.isExpired() != false) {
                onEvict(it)
                true
            } else {
                false
            }
        }
    }

    /**
     * buffer has capacity or not.
     *
     * note: this method will perform a cache eviction before check.
     *
     * @see [isFull]
     * @see [evictCache]
     */
    fun hasCapacity(): Boolean {
        return !isFull()
    }

    /**
     * buffer is empty or not.
     *
     * note: this method will perform a cache eviction before check.
     *
     * @see [evictCache]
     */
    fun isEmpty(): Boolean {
        evictCache()
        return winners.isEmpty()
    }

    /**
     * buffer is full or not.
     *
     * note: this method will perform a cache eviction before check.
     *
     * @see [evictCache]
     */
    fun isFull(): Boolean {
        evictCache()
        val maxCount = cacheLimit
        return if (maxCount == null) {
            false
        } else {
            winners.size >= maxCount
        }
    }

    /**
     * Get Max revenue of cached ads.
     *
     * note: this method will perform a cache eviction before check.
     *
     * @param[maxPriority] if this param is set, this method will return the maximum revenue among
     * ads with a priority less than or equal to maxPriority.
     *
     * @see [evictCache]
     */
    fun maxRevenue(maxPriority: Int? = null): Double {
        evictCache()
        val list = maxPriority?.let { maxPriority ->
            winners.filterValues { it.config.priority <= maxPriority }
        } ?: winners
        // With no matching winner the result is 0.0.
        return if (list.isEmpty()) {
            0.0
        } else {
            list.values.maxOf { it.revenue }
        }
    }

    /**
     * peek ad with the largest cpm.
     *
     * note: this method will perform a cache eviction before check.
     *
     * @see [pollMaxRevenue]
     * @see [evictCache]
     */
    fun peekMaxRevenue(): T? {
        evictCache()
        // Highest revenue wins; on a tie the lower priority wins, e.g. (2.0, p1) beats (2.0, p4).
        return winners.values.maxWithOrNull { a, b ->
            if (a.revenue == b.revenue) {
                // smaller priority first.
                -(a.config.priority - b.config.priority)
            } else {
                // larger revenue first.
                if (a.revenue < b.revenue) -1 else 1
            }
        }
    }

    /**
     * poll and remove ad with the largest cpm.
     *
     * note: this method will perform a cache eviction before check.
     *
     * @see [evictCache]
     * @see [peekMaxRevenue]
     */
    fun pollMaxRevenue(): T? {
        evictCache()
        // The polled bidder is removed without calling onEvict.
        return peekMaxRevenue()?.let { winners.remove(it.aggregatorId) }
    }
}
