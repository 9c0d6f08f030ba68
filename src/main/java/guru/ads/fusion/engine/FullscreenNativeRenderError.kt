package guru.ads.fusion.engine

import guru.ads.fusion.core.FusionError

/**
 * Error reported when a fullscreen native ad fails to render
 */
class FullscreenNativeRenderError(
    override val errorCode: Int = -100005,
    override val message: String = "Fullscreen Native render Error",
    override val cause: Throwable? = null,
    override val info: String? = null,
    override val waterfallName: String? = null
) : FusionError {

}
