/*
 * Base class for a banner ad on one ad platform. Subclasses implement load, show, hide,
 * orientation change and destroy, each returning a Boolean. This class fixes the ad type to banner
 * and sends log lines to Logger under the BannerAd tag.
 */
package guru.ads.fusion.core.banner

import guru.ads.fusion.core.RelayAd
import guru.ads.fusion.engine.AdPlatform
import guru.ads.fusion.engine.AdType
import guru.ads.fusion.engine.ScreenOrientation
import guru.ads.fusion.utils.log.Logger

abstract class GuruBannerAd(
    id: Int,
    val adUnitId: String,
    val adPlatform: AdPlatform
): RelayAd(id) {
    /**
     * Put before every log message, so a platform whose string form is X logs as "[BANNER-X]
     * message".
     */
    protected val name = "[BANNER-$adPlatform]"
    val adType = AdType.banner


    abstract fun load(): Boolean

    abstract fun show(request: BannerShowRequest?): Boolean

    abstract fun hide(): Boolean

    abstract fun updateOrientation(@ScreenOrientation newOrientation: Int): Boolean

    abstract fun destroy(): Boolean

    fun logDebug(message: String) {
        Logger.d("BannerAd", "$name $message")
    }

    protected fun logError(message: String, error: Throwable? = null) {
        Logger.e("BannerAd", "$name $message", error)
    }

    protected fun logInfo(message: String) {
        Logger.i("BannerAd", "$name $message")
    }

    protected fun logWarn(message: String) {
        Logger.w("BannerAd", "$name $message")
    }


}
