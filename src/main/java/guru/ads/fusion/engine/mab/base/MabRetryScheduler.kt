/*
 * Drives retries after load failures by combining MabRetryCounter backoff with network
 * observation. The first failure starts observing the network, and each failure replaces any
 * pending retry message. Going offline drops the pending message; coming back online reschedules
 * it for whatever time remains. reset clears the counter, the message and the observation.
 */
package guru.ads.fusion.engine.mab.base

internal class MabRetryScheduler(
    private val retryCounter: MabRetryCounter,
    private val networkMonitor: MabNetworkAvailabilityMonitoring,
    private val messageScheduler: MabRetryMessageScheduler,
    private val nowMillis: () -> Long,
) {

    private var networkObservation: MabCancellable? = null

    fun onAttemptStarted() {
        retryCounter.onAttemptStarted()
    }

    fun scheduleAfterLoadFailed() {
        // Observation starts once and lasts across later failures until reset cancels it.
        if (networkObservation == null) {
            networkObservation = networkMonitor.observe { isNetworkAvailable ->
                if (!isNetworkAvailable) {
                    messageScheduler.removeRetryMessage()
                } else {
                    val delay = retryCounter.onNetworkAvailable(nowMillis())
                    if (delay != null) {
                        messageScheduler.removeRetryMessage()
                        messageScheduler.sendRetryMessageDelayed(delay)
                    }
                }
            }
        }
        messageScheduler.removeRetryMessage()
        // When offline, the counter still records the due time but returns no delay, leaving the
        // scheduling to the online callback.
        val delay = retryCounter.onLoadFailed(
            nowMillis = nowMillis(),
            returnDelay = networkMonitor.isNetworkAvailable(),
        )
        if (delay != null) {
            messageScheduler.sendRetryMessageDelayed(delay)
        }
    }

    fun onLoadingExit(): Boolean {
        if (retryCounter.onLoadingExit()) {
            reset()
            return true
        }
        return false
    }

    fun onRetryAction() {
        retryCounter.onRetryAction()
    }

    fun reset() {
        retryCounter.reset()
        messageScheduler.removeRetryMessage()
        networkObservation?.cancel()
        networkObservation = null
    }
}
