/*
 * Relays ad lifecycle callbacks (click, display, load, revenue, banner expand and collapse,
 * reward) to every registered FusionAdListener. Registered listeners live in a set, so registering
 * the same listener twice still notifies it once per event. The `listener` property is a single
 * slot on top of that set, and assigning to it swaps which listener occupies the slot.
 */
package guru.ads.fusion.core

abstract class RelayAd(
    val engineId: Int,
) {
    private var legacyListener: FusionAdListener? = null

    var listener: FusionAdListener?
        get() = legacyListener
        set(value) {
            // Unregistering the old slot value first keeps a replaced listener from receiving
            // further events.
            legacyListener?.let { unregisterListener(it) }
            legacyListener = value
            value?.let { registerListener(it) }
        }

    private val listeners = mutableSetOf<FusionAdListener>()

    private inline fun notifyListeners(block: FusionAdListener.() -> Unit) {
        // Iterate over a copy so listeners can (un)register while being notified.
        val snapshot = listeners.toList()
        snapshot.forEach { block(it) }
    }

    fun adClicked(ad: FusionAd) = notifyListeners { onAdClicked(ad) }

    fun adDisplayed(ad: FusionAd) = notifyListeners { onAdDisplayed(ad) }

    fun adDisplayFailed(ad: FusionAd, error: FusionError) =
        notifyListeners { onAdDisplayFailed(ad, error) }

    fun adHidden(ad: FusionAd) = notifyListeners { onAdHidden(ad) }

    fun adLoaded(ad: FusionAd) = notifyListeners { onAdLoaded(ad) }

    fun adLoadFailed(loadFailedInfo: LoadFailedInfo) =
        notifyListeners { onAdLoadFailed(loadFailedInfo) }

    fun adRevenuePaid(ad: FusionAd) = notifyListeners { onAdRevenuePaid(ad) }

    fun adBannerExpanded(ad: FusionAd) = notifyListeners { onBannerAdExpanded(ad) }

    fun adBannerCollapsed(ad: FusionAd) = notifyListeners { onBannerAdCollapsed(ad) }

    fun adUserRewarded(ad: FusionAd, reward: FusionReward) =
        notifyListeners { onUserRewarded(ad, reward) }

    fun registerListener(listener: FusionAdListener) {
        listeners += listener
    }

    fun unregisterListener(listener: FusionAdListener) {
        listeners -= listener
        // Clears the slot when its listener is removed directly, so the getter never reports a
        // listener that is no longer notified.
        if (legacyListener == listener) legacyListener = null
    }
}
