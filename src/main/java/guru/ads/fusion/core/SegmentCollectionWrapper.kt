package guru.ads.fusion.core

import androidx.annotation.Keep
import java.io.Serializable
import o6.c_2

@Keep
data class SegmentCollectionWrapper(
    @c_2("segments") val segments: List<SegmentWrapper>,
) : Serializable
