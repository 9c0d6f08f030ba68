package guru.ads.fusion.engine

import guru.ads.fusion.core.FusionError

/**
 * Error reported when an ad load request fails
 */
class LoadAdRequestError(
    override val errorCode: Int = -100002,
    override val message: String = "Load Ad Request Error",
    override val cause: Throwable? = null,
    override val info: String? = null,
    override val waterfallName: String? = null,
) : FusionError
