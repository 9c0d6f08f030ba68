/*
 * Turns a MaxError into a FusionError with the same code; a null message becomes an empty string,
 * and cause, info and waterfall name are always null.
 */
package guru.ads.fusion.max

import com.applovin.mediation.MaxError
import guru.ads.fusion.core.FusionError

/**
 * Carries MAX's error code and message.
 */
class MaxFusionError(error: MaxError) : FusionError {
    override val errorCode: Int = error.code
    override val message: String = error.message ?: ""
    override val cause: Throwable? = null
    override val info: String? = null
    override val waterfallName: String? = null
}
