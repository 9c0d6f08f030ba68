/*
 * Error for a show request made without a usable activity; every field has a default, so no
 * arguments are needed.
 */
package guru.ads.fusion.engine

import guru.ads.fusion.core.FusionError

class ActivityNotAvailableError(
    override val errorCode: Int =
        -100005,
    override val message: String = "Show Ad Request while activity invalid",
    override val cause: Throwable? = null,
    override val info: String? = null,
    override val waterfallName: String? = null
) : FusionError
