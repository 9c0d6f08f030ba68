/*
 * Loads and shows a Facebook interstitial from a bid payload and reports each stage through the
 * GuruInterstitialAd callbacks. load creates a fresh InterstitialAd, stores it in state, and posts
 * the real loadAd call to the main thread with the bid payload and a listener bound to that ad.
 * Listener events are passed on only while their ad is still the one in state, so events from a
 * replaced or destroyed ad are dropped. show needs a loaded, non-invalidated ad and records the
 * show request so later events carry its placement. A load error or a dismissal destroys the ad
 * and clears state.
 */
package guru.ads.fusion.clientbidding.facebook

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper
import com.facebook.ads.Ad
import com.facebook.ads.AdError
import com.facebook.ads.InterstitialAd
import com.facebook.ads.InterstitialAdListener
import guru.ads.fusion.core.AdConfig
import guru.ads.fusion.core.LoadFailedInfo
import guru.ads.fusion.core.base.FullscreenAdLoadRequest
import guru.ads.fusion.core.interstitial.GuruInterstitialAd
import guru.ads.fusion.core.interstitial.InterstitialShowRequest
import guru.ads.fusion.engine.AdPlatform
import guru.ads.fusion.utils.catching

internal class FacebookBiddingInterstitialAd (
    private val applicationContext: Context,
    private val adConfig: AdConfig,
    private val placementId: String,
    private val bidPayload: String,
    private val bidPrice: Double,
) : GuruInterstitialAd(adConfig.engineId, placementId, AdPlatform.facebook) {

    /**
     * Null before the first load and after destroy; each load replaces it, which turns callbacks
     * from the previous ad stale.
     */
    private var state: State? = null
    private val mainHandler: Handler = Handler(Looper.getMainLooper())

    private fun createFusionAd(ad: Ad): FacebookFusionAd {
        return FacebookFusionAd(
            engineId, adType, ad, bidPrice, state?.placement
        )
    }

    private fun createListener(expectedAd: InterstitialAd): InterstitialAdListener {
        return object : InterstitialAdListener {

            override fun onAdClicked(ad: Ad) {
                if (! isCurrent(expectedAd)) return
                adClicked(createFusionAd(expectedAd))
            }

            override fun onAdLoaded(ad: Ad) {
                if (! isCurrent(expectedAd)) return
                adLoaded(createFusionAd(expectedAd))
            }

            override fun onError(ad: Ad?, adError: AdError) {
                if (! isCurrent(expectedAd)) return
                adLoadFailed(
                    LoadFailedInfo(
                        engineId, AdPlatform.facebook, adType, placementId, FacebookFusionError(adError)
                    )
                )
                // Clearing state here makes show return false until load is called again.
                destroy()
            }

            override fun onInterstitialDisplayed(ad: Ad) {
                if (! isCurrent(expectedAd)) return
                adDisplayed(createFusionAd(expectedAd))
            }

            override fun onInterstitialDismissed(ad: Ad) {
                if (! isCurrent(expectedAd)) return
                adHidden(createFusionAd(expectedAd))
                destroy()
            }

            /**
             * Skips the isCurrent check and builds from the callback's own ad, so revenue is still
             * reported when that ad is no longer the one in state.
             */
            override fun onLoggingImpression(ad: Ad) {
                adRevenuePaid(createFusionAd(ad))
            }

        }
    }

    private fun isCurrent(ad: InterstitialAd): Boolean {
        return ad === state?.ad
    }

    override fun load(request: FullscreenAdLoadRequest?): Boolean {
        return catching({
            val ad = InterstitialAd(applicationContext, placementId)
            // Set before the post so that show and isCurrent already see the new ad while loadAd
            // is still queued.
            state = State(ad)
            mainHandler.post {
                logDebug("Loading Facebook interstitial bid for $placementId")
                ad.loadAd(
                    ad.buildLoadAdConfig()
                        .withBid(bidPayload)
                        .withAdListener(createListener(ad))
                        .build()
                )
            }
            // Only means the load was scheduled; success or failure arrives later through the
            // listener.
            true
        }) { e ->
            logError("load Facebook interstitial ad failed", e)
        }
    }

    override fun show(activity: Activity, request: InterstitialShowRequest?): Boolean {
        return catching({
            val stateCopy = state
            if (stateCopy != null && stateCopy.ad.isAdLoaded && ! stateCopy.ad.isAdInvalidated) {
                // Stored before show() so the events built by createFusionAd carry this request's
                // placement.
                stateCopy.lastShowRequest = request
                stateCopy.ad.show()
            } else {
                logWarn("Facebook interstitial ad not ready to show")
                false
            }
        }) { e ->
            logError("show Facebook interstitial ad failed", e)
        }
    }

    override fun destroy(): Boolean {
        state?.ad?.destroy()
        state = null
        return true
    }

    private data class State(
        val ad: InterstitialAd,
        var lastShowRequest: InterstitialShowRequest? = null,
    ) {
        /**
         * Null when show has not run yet or was given a null request.
         */
        val placement: String? get() = lastShowRequest?.placement
    }
}
