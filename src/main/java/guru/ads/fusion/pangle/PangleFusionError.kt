/*
 * Carries a Pangle error code and message, with an optional cause and details, as a FusionError.
 */
package guru.ads.fusion.pangle

import guru.ads.fusion.core.FusionError

class PangleFusionError(
    override val errorCode: Int,
    override val message: String,
    override val cause: Throwable? = null,
    override val info: String? = null,
    override val waterfallName: String? = null,
) : FusionError
