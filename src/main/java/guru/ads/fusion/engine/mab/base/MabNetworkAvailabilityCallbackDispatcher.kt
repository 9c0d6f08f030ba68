/*
 * Collapses network callbacks into one pending Runnable: each event first removes the pending one,
 * so a burst of callbacks yields a single report to the observer. An online event waits
 * onlineDebounceMillis before reporting; loss and unavailability report at once.
 */
package guru.ads.fusion.engine.mab.base

internal class MabNetworkAvailabilityCallbackDispatcher(
    private val readAvailability: () -> Boolean,
    private val scheduler: MabNetworkAvailabilityCallbackScheduler,
    private val onlineDebounceMillis: Long,
    private val observer: (Boolean) -> Unit,
) {

    /**
     * Reads availability when it runs, not when it is scheduled, so a debounced online report may
     * still deliver false.
     */
    private val notifyCurrentAvailability = Runnable {
        observer(readAvailability())
    }

    fun cancel() {
        scheduler.removeCallbacks(notifyCurrentAvailability)
    }

    fun onAvailable() {
        scheduler.removeCallbacks(notifyCurrentAvailability)
        scheduler.postDelayed(notifyCurrentAvailability, onlineDebounceMillis)
    }

    fun onLost() {
        scheduler.removeCallbacks(notifyCurrentAvailability)
        scheduler.post(notifyCurrentAvailability)
    }

    fun onUnavailable() {
        scheduler.removeCallbacks(notifyCurrentAvailability)
        scheduler.post(notifyCurrentAvailability)
    }
}
