/*
 * Error for a failed show-ad request, with a fixed default code and message that callers can
 * override.
 */
package guru.ads.fusion.engine

import guru.ads.fusion.core.FusionError

internal class ShowAdRequestError(
    override val errorCode: Int = -100004,
    override val message: String = "Show Ad Request Error",
    override val cause: Throwable? = null,
    override val info: String? = null,
    override val waterfallName: String? = null,
) : FusionError
