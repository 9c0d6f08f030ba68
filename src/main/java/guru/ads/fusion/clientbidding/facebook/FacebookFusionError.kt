/*
 * Copies the code and message from an Audience Network AdError into a FusionError. It carries no
 * info, cause or waterfall.
 */
package guru.ads.fusion.clientbidding.facebook

import com.facebook.ads.AdError
import guru.ads.fusion.core.FusionError

internal class FacebookFusionError(error: AdError) : FusionError {
    override val errorCode: Int = error.errorCode

    override val message: String = error.errorMessage

    override val info: String? = null

    override val cause: Throwable? = null

    override val waterfallName: String? = null
}
