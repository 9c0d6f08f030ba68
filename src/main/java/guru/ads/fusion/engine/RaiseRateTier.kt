/*
 * One eCPM band and its raise rate; the JSON bounds are divided by 1000 before matching.
 */
package guru.ads.fusion.engine

import androidx.annotation.Keep
import java.io.Serializable
import com.google.gson.annotations.SerializedName

@Keep
data class RaiseRateTier(
    @field:SerializedName("min_ecpm")
    val minEcpm: Double?,
    @field:SerializedName("max_ecpm")
    val maxEcpm: Double?,
    @field:SerializedName("raise_rate")
    val raiseRate: Double
) : Serializable {

    val min: Double?
        get() = minEcpm?.div(1000.0)

    val max: Double?
        get() = maxEcpm?.div(1000.0)

    /**
     * The band is half-open: bounds 500 and 1000 give [0.5, 1.0), so 0.5 matches and 1.0 does not;
     * a null bound leaves that side open.
     */
    fun matches(rawEcpm: Double): Boolean {
        val min = min
        val max = max

        if (min != null && rawEcpm < min) return false
        return !(max != null && rawEcpm >= max)
    }
}
