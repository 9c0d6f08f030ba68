package guru.ads.fusion.core

import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.callbackFlow
import kotlinx.coroutines.flow.filterIsInstance

/**
 * Converts this relay ad's listener callbacks into a cold [Flow] of [RelayAdEvent].
 *
 * A listener is registered when collection begins and unregistered when the
 * collector cancels or the flow completes.
 */
public fun RelayAd.asFlow(): Flow<RelayAdEvent> = callbackFlow {
    val listener = object : FusionAdListener {
        // trySend does not suspend the ad callback. An event is dropped if the channel's buffer is
        // full or the flow has already closed.
        override fun onAdLoaded(ad: FusionAd) { trySend(RelayAdEvent.Loaded(ad)) }
        override fun onAdLoadFailed(info: LoadFailedInfo) { trySend(RelayAdEvent.LoadFailed(info)) }
        override fun onAdDisplayed(ad: FusionAd) { trySend(RelayAdEvent.Displayed(ad)) }
        override fun onAdDisplayFailed(ad: FusionAd, error: FusionError?) {
            // A display failure with a null error emits nothing, so collectors never see that
            // failure.
            error?.let { trySend(RelayAdEvent.DisplayFailed(ad, it)) }
        }
        override fun onAdHidden(ad: FusionAd) { trySend(RelayAdEvent.Hidden(ad)) }
        override fun onAdClicked(ad: FusionAd) { trySend(RelayAdEvent.Clicked(ad)) }
        override fun onUserRewarded(ad: FusionAd, reward: FusionReward?) {
            // A reward callback with a null reward emits nothing.
            reward?.let { trySend(RelayAdEvent.UserRewarded(ad, it)) }
        }
        override fun onAdRevenuePaid(ad: FusionAd) { trySend(RelayAdEvent.RevenuePaid(ad)) }
        override fun onBannerAdExpanded(ad: FusionAd) { trySend(RelayAdEvent.BannerExpanded(ad)) }
        override fun onBannerAdCollapsed(ad: FusionAd) { trySend(RelayAdEvent.BannerCollapsed(ad)) }
    }
    // Each collection registers its own listener, so every filtered helper being collected adds
    // one more listener.
    registerListener(listener)
    // awaitClose keeps the flow open until the collector cancels, and then removes the listener.
    // Without awaitClose, callbackFlow throws IllegalStateException once this block returns.
    awaitClose { unregisterListener(listener) }
}

/** Loaded events only. */
public fun RelayAd.loadedEvents(): Flow<RelayAdEvent.Loaded> = asFlow().filterIsInstance()

/** Load-failure events only. */
public fun RelayAd.loadFailedEvents(): Flow<RelayAdEvent.LoadFailed> = asFlow().filterIsInstance()

/** Displayed events only. */
public fun RelayAd.displayedEvents(): Flow<RelayAdEvent.Displayed> = asFlow().filterIsInstance()

/** Display-failure events only. */
public fun RelayAd.displayFailedEvents(): Flow<RelayAdEvent.DisplayFailed> =
    asFlow().filterIsInstance()

/** Hidden events only. */
public fun RelayAd.hiddenEvents(): Flow<RelayAdEvent.Hidden> = asFlow().filterIsInstance()

/** Click events only. */
public fun RelayAd.clickedEvents(): Flow<RelayAdEvent.Clicked> = asFlow().filterIsInstance()

/** User-rewarded events only. */
public fun RelayAd.userRewardedEvents(): Flow<RelayAdEvent.UserRewarded> =
    asFlow().filterIsInstance()

/** Revenue-paid events only. */
public fun RelayAd.revenuePaidEvents(): Flow<RelayAdEvent.RevenuePaid> =
    asFlow().filterIsInstance()

/** Banner-expanded events only. */
public fun RelayAd.bannerExpandedEvents(): Flow<RelayAdEvent.BannerExpanded> =
    asFlow().filterIsInstance()

/** Banner-collapsed events only. */
public fun RelayAd.bannerCollapsedEvents(): Flow<RelayAdEvent.BannerCollapsed> =
    asFlow().filterIsInstance()
