package guru.ads.fusion.engine

import guru.ads.fusion.core.FusionError

/**
 * Error reported when a load ends without any ad to use
 */
class LoadAdNotAvailableError(
    override val errorCode: Int = -100003,
    override val message: String = "Load Ad Not Available",
    override val cause: Throwable? = null,
    override val info: String? = null,
    override val waterfallName: String? = null,
) : FusionError
