/*
 * Tracks exponential retry backoff: each failed attempt doubles the delay up to maxDelaySeconds
 * and records when the next attempt is due, so a returning network can resume the remaining wait.
 */
package guru.ads.fusion.engine.mab.base

import kotlin.math.pow

internal class MabRetryCounter(
    private val maxDelaySeconds: Long = 60,
) {

    private var retryCount = 0
    private var keepCountOnNextLoadingExit = false
    private var nextAttemptAtMillis: Long? = null
    private var didCompleteCurrentAttempt = false

    fun nextDelayMillis(): Long {
        // retryCount 0 gives 1s, 1 gives 2s, 3 gives 8s; with the default cap, a count of 6 or
        // more gives 60s because 64 is coerced down.
        val delaySeconds = 2.0.pow(retryCount).toLong().coerceIn(1, maxDelaySeconds)
        return delaySeconds * 1000
    }

    fun onAttemptStarted() {
        didCompleteCurrentAttempt = false
    }

    fun onLoadFailed(nowMillis: Long, returnDelay: Boolean): Long? {
        // A second failure report for the same attempt is ignored until onAttemptStarted clears
        // the flag.
        if (didCompleteCurrentAttempt) return null
        didCompleteCurrentAttempt = true
        retryCount++
        val delayMillis = nextDelayMillis()
        nextAttemptAtMillis = nowMillis + delayMillis
        // The due time is recorded even when returnDelay is false, so onNetworkAvailable can
        // schedule the remaining wait later.
        return delayMillis.takeIf { returnDelay }
    }

    fun onNetworkAvailable(nowMillis: Long): Long? =
        nextAttemptAtMillis?.let { scheduledAt ->
            (scheduledAt - nowMillis).coerceAtLeast(0)
        }

    fun onRetryAction() {
        keepCountOnNextLoadingExit = true
    }

    /** Returns true when the counter was reset; false when the count is kept for one retry action. */
    fun onLoadingExit(): Boolean {
        if (keepCountOnNextLoadingExit) {
            keepCountOnNextLoadingExit = false
            return false
        }
        reset()
        return true
    }

    fun reset() {
        retryCount = 0
        keepCountOnNextLoadingExit = false
        nextAttemptAtMillis = null
        didCompleteCurrentAttempt = false
    }
}
