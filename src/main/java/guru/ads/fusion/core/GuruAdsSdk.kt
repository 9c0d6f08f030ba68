/*
 * Base class for one ad platform integration. initialize receives an AdsProfile and reports
 * through its callback, passing this SDK and a success flag. The obtain methods build banner,
 * MRec, interstitial, rewarded and fullscreen native ads from an AdConfig. validateAdConfig can
 * reject a config for an ad type. processCrossAction handles an AdsCrossAction and returns a
 * Boolean.
 */
package guru.ads.fusion.core

import android.app.Activity
import guru.ads.fusion.core.banner.GuruBannerAd
import guru.ads.fusion.core.fullscreennative.GuruFullscreenNativeAd
import guru.ads.fusion.core.interstitial.GuruInterstitialAd
import guru.ads.fusion.core.mrec.GuruMRecAd
import guru.ads.fusion.core.rewarded.GuruRewardedAd
import guru.ads.fusion.engine.AdPlatform
import guru.ads.fusion.engine.AdType
import org.json.JSONException

abstract class GuruAdsSdk {
    abstract val adPlatform: AdPlatform

    /**
     * Checks that the [AdConfig] is valid for the given [AdType];
     * by default every config is accepted.
     */
    open fun validateAdConfig(adType: AdType, adConfig: AdConfig): Result<Unit> = Result.success(Unit)

    abstract fun processCrossAction(action: AdsCrossAction): Boolean

    /**
     * Parsing the profile may throw JSONException, and callers must handle it.
     */
    @Throws(JSONException::class)
    abstract fun initialize(
        adsProfile: AdsProfile,
        sdkInitialized: (adPlatformSdk: GuruAdsSdk, initializationStatus: Boolean) -> Unit
    )

    /**
     * Banner and MRec need an Activity and may return null, while interstitial and rewarded always
     * return an ad.
     */
    abstract fun obtainBannerAd(
        activity: Activity,
        adConfig: AdConfig
    ): GuruBannerAd?

    abstract fun obtainMRecAd(
        activity: Activity,
        adConfig: AdConfig
    ): GuruMRecAd?

    abstract fun obtainInterstitialAd(
        adConfig: AdConfig
    ): GuruInterstitialAd

    /**
     * Unless overridden, this returns null, so callers must handle a missing fullscreen native ad.
     */
    open fun obtainFullscreenNativeAd(
        adConfig: AdConfig
    ): GuruFullscreenNativeAd? = null

    abstract fun obtainRewardedAd(
        adConfig: AdConfig
    ): GuruRewardedAd
}
