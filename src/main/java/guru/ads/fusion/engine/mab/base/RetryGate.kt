package guru.ads.fusion.engine.mab.base

/**
 * Lets each aggregator whose retries wait for a shown ad retry once; a shown ad opens the gate
 * for all of them again.
 */
internal class RetryGate {
    private val usedRetries = hashSetOf<String>()

    fun canRetry(aggregatorId: String): Boolean = aggregatorId !in usedRetries

    fun markRetryUsed(aggregatorId: String) {
        usedRetries += aggregatorId
    }

    fun onAdShown() {
        usedRetries.clear()
    }
}
