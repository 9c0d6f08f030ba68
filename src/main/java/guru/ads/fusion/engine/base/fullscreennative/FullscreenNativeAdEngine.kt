package guru.ads.fusion.engine.base.fullscreennative

import android.content.Context
import guru.ads.fusion.core.fullscreennative.FullscreenNativeShowRequest
import guru.ads.fusion.engine.AdType
import guru.ads.fusion.engine.base.interstitial.FullscreenAdEngine

/**
 * A fullscreen native engine: a native ad shown full screen like an interstitial.
 */
abstract class FullscreenNativeAdEngine(
    applicationContext: Context,
    id: Int,
    strategyName: String,
) : FullscreenAdEngine<FullscreenNativeShowRequest>(applicationContext, id, AdType.Native, strategyName)
