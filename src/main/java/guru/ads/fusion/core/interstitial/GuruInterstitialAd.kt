/*
 * Base for one platform's interstitial ad, shown with an InterstitialShowRequest. All four loggers
 * share one tag and prefix each message with the platform and this object's hash code, so lines
 * from several ads of the same platform can be told apart. Unlike logError, the debug, info and
 * warn loggers are public.
 */
package guru.ads.fusion.core.interstitial

import guru.ads.fusion.core.RelayAd
import guru.ads.fusion.core.base.GuruFullscreenAd
import guru.ads.fusion.engine.AdPlatform
import guru.ads.fusion.engine.AdType
import guru.ads.fusion.utils.log.Logger

/**
 * Base for interstitial ads of one platform; the ad type is always Interstitial.
 */
abstract class GuruInterstitialAd(
    engineId: Int,
    override val adUnitId: String,
    override val adPlatform: AdPlatform
) : RelayAd(engineId), GuruFullscreenAd<InterstitialShowRequest> {
    override val adType: AdType = AdType.interstitial

    protected fun getName(): String = "[INTER-$adPlatform@${hashCode()}]"

    fun logDebug(message: String) {
        Logger.d("InterstitialAd", "${getName()} $message")
    }

    protected fun logError(message: String, e: Throwable? = null) {
        Logger.e("InterstitialAd", "${getName()} $message", e)
    }

    fun logInfo(message: String) {
        Logger.i("InterstitialAd", "${getName()} $message")
    }

    fun logWarn(message: String) {
        Logger.w("InterstitialAd", "${getName()} $message")
    }
}
