package guru.ads.fusion.engine

import guru.ads.fusion.core.FusionError

/**
 * Error reported when a shown ad is neither displayed nor hidden in time
 */
class ShowAdTimeoutError(
    override val errorCode: Int = FusionError.ErrorCodes.TIMEOUT.code,
    override val message: String = "Show Ad Timeout",
    override val cause: Throwable? = null,
    override val info: String? = null,
    override val waterfallName: String? = null,
) : FusionError
