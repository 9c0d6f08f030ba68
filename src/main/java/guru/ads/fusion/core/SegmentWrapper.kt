package guru.ads.fusion.core

import androidx.annotation.Keep
import java.io.Serializable
import o6.c_2

@Keep
data class SegmentWrapper(
    @c_2("k")
    val key: Int,
    @c_2("v")
    val values: List<Int> = emptyList()
) : Serializable
