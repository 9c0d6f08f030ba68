/*
 * Converts LevelPlay ad errors, init errors, or a raw code and message into the FusionError shape.
 * Every constructor sets only errorCode and message, so cause, waterfallName and info remain null
 * because their setters are private.
 */
package guru.ads.fusion.ironsource

import com.unity3d.mediation.LevelPlayAdError
import com.unity3d.mediation.LevelPlayInitError

import guru.ads.fusion.core.FusionError

class IronSourceFusionError : FusionError {
    override var cause: Throwable? = null
        private set

    override val errorCode: Int

    override val message: String

    override var waterfallName: String? = null
        private set

    override var info: String? = null
        private set

    constructor(error: LevelPlayAdError) {
        this.errorCode = error.errorCode
        this.message = error.errorMessage
    }

    constructor(error: LevelPlayInitError) {
        this.errorCode = error.errorCode
        this.message = error.errorMessage
    }

    constructor(errorCode: Int, msg: String) {
        this.errorCode = errorCode
        this.message = msg
    }
}
