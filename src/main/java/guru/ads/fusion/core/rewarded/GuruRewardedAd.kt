/*
 * Base class for a rewarded ad tied to one ad unit on one platform. It fixes the ad type to
 * rewarded and leaves show and destroy to subclasses. Every log line is tagged with a name built
 * from the platform and this object's hash code.
 */
package guru.ads.fusion.core.rewarded

import android.app.Activity
import guru.ads.fusion.core.RelayAd
import guru.ads.fusion.core.base.GuruFullscreenAd
import guru.ads.fusion.engine.AdPlatform
import guru.ads.fusion.engine.AdType
import guru.ads.fusion.utils.log.Logger

abstract class GuruRewardedAd(
    engineId: Int,
    override val adUnitId: String,
    override val adPlatform: AdPlatform
) : RelayAd(engineId), GuruFullscreenAd<RewardedShowRequest> {
    override val adType: AdType = AdType.rewarded

    abstract override fun show(
        activity: Activity,
        request: RewardedShowRequest?
    ): Boolean

    abstract override fun destroy(): Boolean

    /**
     * For example, a MAX instance whose hashCode() is 12345 gives "[RWD-MAX@12345]", because
     * AdPlatform.toString returns only its name.
     */
    protected fun getName(): String = "[RWD-$adPlatform@${hashCode()}]"


    fun logDebug(message: String) {
        Logger.d("RewardedAd", "${getName()} $message")
    }

    protected fun logError(message: String, e: Throwable? = null) {
        Logger.e("RewardedAd", "${getName()} $message", e)
    }

    fun logInfo(message: String) {
        Logger.i("RewardedAd", "${getName()} $message")
    }

    fun logWarn(message: String) {
        Logger.w("RewardedAd", "${getName()} $message")
    }
}
