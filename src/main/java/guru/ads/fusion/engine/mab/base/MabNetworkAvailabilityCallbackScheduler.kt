/*
 * Abstracts immediate posts, delayed posts and removal of Runnables so the dispatcher's timing can
 * be supplied from outside.
 */
package guru.ads.fusion.engine.mab.base

internal interface MabNetworkAvailabilityCallbackScheduler {

    fun post(runnable: Runnable)

    fun postDelayed(runnable: Runnable, delayMillis: Long)

    fun removeCallbacks(runnable: Runnable)
}
