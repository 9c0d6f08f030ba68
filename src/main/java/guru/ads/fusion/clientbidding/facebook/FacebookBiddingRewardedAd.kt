/*
 * Loads and shows a Facebook rewarded video from a client-side bid payload and passes the SDK's
 * callbacks on as GuruRewardedAd events. load builds a fresh RewardedVideoAd, stores it in state
 * and starts the SDK load on the main thread, with a listener bound to that instance. show plays
 * the ad once the SDK reports it loaded and still valid. Callbacks are matched against state by
 * identity, so after destroy or a newer load, the older ad's callbacks are ignored.
 */
package guru.ads.fusion.clientbidding.facebook

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper
import com.facebook.ads.Ad
import com.facebook.ads.AdError
import com.facebook.ads.RewardedVideoAd
import com.facebook.ads.RewardedVideoAdListener
import guru.ads.fusion.core.AdConfig
import guru.ads.fusion.core.LoadFailedInfo
import guru.ads.fusion.core.base.FullscreenAdLoadRequest
import guru.ads.fusion.core.rewarded.GuruRewardedAd
import guru.ads.fusion.core.rewarded.RewardedShowRequest
import guru.ads.fusion.engine.AdPlatform
import guru.ads.fusion.utils.catching

class FacebookBiddingRewardedAd(
  private val applicationContext: Context,
  private val adConfig: AdConfig,
  private val placementId: String,
  private val bidPayload: String,
  private val bidPrice: Double,
) : GuruRewardedAd(
  adConfig.engineId,
  placementId,
  AdPlatform.facebook,
) {

  /**
   * Holds the SDK ad of the current load; show sets lastShowRequest so that later callbacks can
   * carry its placement.
   */
  private data class State(
    val ad: RewardedVideoAd,
    var lastShowRequest: RewardedShowRequest? = null,
  ) {
    val placement: String?
      get() = lastShowRequest?.placement
  }

  private var state: State? = null

  private val mainHandler = Handler(Looper.getMainLooper())

  /**
   * Placement is read from state at call time, so it is null before show and after destroy.
   */
  private fun createFusionAd(ad: Ad) =
    FacebookFusionAd(
      id = engineId,
      adType = adType,
      ad = ad,
      bidPrice = bidPrice,
      placementValue = state?.placement,
    )

  /**
   * Each listener is tied to one ad instance, and events that arrive after that instance stops
   * being state.ad are dropped.
   */
  private fun createListener(expectedAd: RewardedVideoAd) =
    object : RewardedVideoAdListener {

      override fun onAdClicked(ad: Ad) {
        if (expectedAd.isDifferent()) return
        adClicked(createFusionAd(expectedAd))
      }

      override fun onAdLoaded(ad: Ad) {
        if (expectedAd.isDifferent()) return
        adLoaded(createFusionAd(expectedAd))
      }

      override fun onError(ad: Ad?, adError: AdError) {
        if (expectedAd.isDifferent()) return
        adLoadFailed(
          LoadFailedInfo(
            engineId = engineId,
            adPlatform = AdPlatform.facebook,
            adType = adType,
            adUnitId = placementId,
            error = FacebookFusionError(adError),
          )
        )
        destroy()
      }

      // Revenue is reported even for an ad that is no longer current, while the displayed event
      // goes out only for the current one.
      override fun onLoggingImpression(ad: Ad) {
        if (expectedAd.isDifferent().not()) {
          adDisplayed(createFusionAd(ad))
        }
        adRevenuePaid(createFusionAd(ad))
      }

      override fun onRewardedVideoClosed() {
        if (expectedAd.isDifferent()) return
        adHidden(createFusionAd(expectedAd))
        destroy()
      }

      override fun onRewardedVideoCompleted() {
        if (expectedAd.isDifferent()) return
        adUserRewarded(createFusionAd(expectedAd), FacebookFusionReward())
      }
    }

  /**
   * Compares by identity, not equality, so a newer load with the same placementId still counts as
   * different.
   */
  private fun Ad.isDifferent() = state?.ad !== this

  override fun destroy(): Boolean {
    state?.ad?.destroy()
    state = null
    return true
  }

  override fun load(request: FullscreenAdLoadRequest?): Boolean = catching({
    val ad = RewardedVideoAd(applicationContext, placementId)
    state = State(ad)
    // Returns true once the load is queued; success or failure arrives later through onAdLoaded or
    // onError.
    mainHandler.post {
      logDebug("Loading Facebook rewarded bid for $placementId")
      ad.loadAd(
        ad.buildLoadAdConfig()
          .withBid(bidPayload)
          .withAdListener(createListener(ad))
          .build()
      )
    }
    true
  }) { error ->
    logError("load Facebook rewarded ad failed", error)
  }

  override fun show(activity: Activity, request: RewardedShowRequest?): Boolean = catching({
    // Records the request before showing so the impression, reward and close callbacks report its
    // placement. An ad that is not loaded or has been invalidated falls through to the warning,
    // and show returns false.
    state?.takeIf { it.ad.isAdLoaded && it.ad.isAdInvalidated.not() }?.also {
      it.lastShowRequest = request
    }?.ad?.show()
      ?: run {
        logWarn("Facebook rewarded ad not ready to show")
        false
      }
  }) { error ->
    logError("show Facebook rewarded ad failed", error)
  }
}
