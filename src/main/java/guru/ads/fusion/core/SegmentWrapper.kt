package guru.ads.fusion.core

import androidx.annotation.Keep
import java.io.Serializable
import com.google.gson.annotations.SerializedName as c_2

@Keep
data class SegmentWrapper(
    @c_2("k")
    val key: Int,
    @c_2("v")
    val values: List<Int> = emptyList()
) : Serializable
