/*
 * Holds the segment list under JSON key "segments" for Gson; @Keep guards it against shrinking.
 */
package guru.ads.fusion.core

import androidx.annotation.Keep
import java.io.Serializable
import com.google.gson.annotations.SerializedName

@Keep
data class SegmentCollectionWrapper(
    @SerializedName("segments") val segments: List<SegmentWrapper>,
) : Serializable
