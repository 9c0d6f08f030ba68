/*
 * Contract for a fullscreen ad whose show call takes a nullable payload of type Q. Load takes an
 * optional floor-price request, and callbacks go to the mutable listener.
 */
package guru.ads.fusion.core.base

import android.app.Activity
import guru.ads.fusion.core.FusionAdListener
import guru.ads.fusion.engine.AdPlatform
import guru.ads.fusion.engine.AdType

interface GuruFullscreenAd<Q> {
    val adPlatform: AdPlatform
    val adUnitId: String
    val adType: AdType
    var listener: FusionAdListener?

    fun load(request: FullscreenAdLoadRequest? = null): Boolean
    fun show(activity: Activity, payload: Q?): Boolean

    fun destroy(): Boolean
}
