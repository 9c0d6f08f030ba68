package guru.ads.fusion.core

import androidx.annotation.Keep
import java.io.Serializable
import com.google.gson.annotations.SerializedName as c_2

@Keep
data class SegmentCollectionWrapper(
    @c_2("segments") val segments: List<SegmentWrapper>,
) : Serializable
