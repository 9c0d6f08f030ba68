/*
 * Posts and removes the delayed message that triggers a retry attempt.
 */
package guru.ads.fusion.engine.mab.base

internal interface MabRetryMessageScheduler {

    fun removeRetryMessage()

    fun sendRetryMessageDelayed(delayMillis: Long)
}
