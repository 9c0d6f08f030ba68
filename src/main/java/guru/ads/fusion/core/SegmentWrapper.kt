/*
 * Pairs an integer key with a list of integer values, which Gson maps as "k" and "v".
 */
package guru.ads.fusion.core

import androidx.annotation.Keep
import java.io.Serializable
import com.google.gson.annotations.SerializedName

@Keep
data class SegmentWrapper(
    @SerializedName("k")
    val key: Int,
    @SerializedName("v")
    val values: List<Int> = emptyList()
) : Serializable
