package guru.ads.fusion.engine

import guru.ads.fusion.core.FusionError

/**
 * Error reported when no load callback arrives in time
 */
class LoadAdTimeoutError(
    override val errorCode: Int = FusionError.ErrorCodes.TIMEOUT.code,
    override val message: String = "Load Ad Timeout",
    override val cause: Throwable? = null,
    override val info: String? = null,
    override val waterfallName: String? = null,
) : FusionError
