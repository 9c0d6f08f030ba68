/*
 * Base class for an MREC ad on one ad platform. It mirrors the banner base but takes an
 * MRecShowRequest. Subclasses implement load, show, hide, orientation change and destroy, each
 * returning a Boolean. This class fixes the ad type to mRec and logs under the MRecAd tag.
 */
package guru.ads.fusion.core.mrec

import guru.ads.fusion.core.RelayAd
import guru.ads.fusion.engine.AdPlatform
import guru.ads.fusion.engine.AdType
import guru.ads.fusion.engine.ScreenOrientation
import guru.ads.fusion.utils.log.Logger

abstract class GuruMRecAd(
    id: Int,
    val adUnitId: String,
    val adPlatform: AdPlatform
): RelayAd(id) {
    /**
     * Put before every log message, so a platform whose string form is X logs as "[MREC-X]
     * message".
     */
    protected val name = "[MREC-$adPlatform]"
    val adType = AdType.mRec

    abstract fun load(): Boolean

    abstract fun show(request: MRecShowRequest?): Boolean

    abstract fun hide(): Boolean

    abstract fun updateOrientation(@ScreenOrientation newOrientation: Int): Boolean

    abstract fun destroy(): Boolean

    fun logDebug(message: String) {
        Logger.d("MRecAd", "$name $message")
    }

    protected fun logError(message: String, error: Throwable? = null) {
        Logger.e("MRecAd", "$name $message", error)
    }

    protected fun logInfo(message: String) {
        Logger.i("MRecAd", "$name $message")
    }

    protected fun logWarn(message: String) {
        Logger.w("MRecAd", "$name $message")
    }
}
