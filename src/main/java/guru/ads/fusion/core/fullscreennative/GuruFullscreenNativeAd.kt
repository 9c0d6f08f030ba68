/*
 * Base for one platform's fullscreen native ad, shown with a FullscreenNativeShowRequest. Its
 * error logger tags each line with the platform and this object's hash code, which tells apart
 * several ads of one platform.
 */
package guru.ads.fusion.core.fullscreennative

import guru.ads.fusion.core.RelayAd
import guru.ads.fusion.core.base.GuruFullscreenAd
import guru.ads.fusion.engine.AdPlatform
import guru.ads.fusion.engine.AdType
import guru.ads.fusion.utils.log.Logger

/**
 * Base for native ads shown full screen; the ad type is always Native.
 */
abstract class GuruFullscreenNativeAd(
    id: Int,
    override val adUnitId: String,
    override val adPlatform: AdPlatform
) : RelayAd(id), GuruFullscreenAd<FullscreenNativeShowRequest> {
    override val adType: AdType = AdType.Native

    protected fun logError(message: String, e: Throwable? = null) {
        Logger.e("FullscreenNativeAd", "[NATIVE-$adPlatform@${hashCode()}] $message", e)
    }
}
