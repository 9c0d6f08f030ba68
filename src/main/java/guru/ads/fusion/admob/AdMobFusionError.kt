/*
 * Wraps AdError and LoadAdError as a FusionError by copying their code and message. cause, info
 * and waterfallName start null and can be set afterwards.
 */
package guru.ads.fusion.admob

import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.LoadAdError

import guru.ads.fusion.core.FusionError

class AdMobFusionError(
    override val errorCode: Int,
    msg: String,
) : FusionError {

    override val message: String = msg

    constructor(error: AdError) : this(
        errorCode = error.code,
        msg = error.message,
    )

    constructor(error: LoadAdError) : this(
        errorCode = error.code,
        msg = error.message,
    )

    override var cause: Throwable? = null

    override var info: String? = null

    override var waterfallName: String? = null

}
