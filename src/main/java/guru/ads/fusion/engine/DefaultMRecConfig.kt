package guru.ads.fusion.engine

import androidx.annotation.Keep
import java.io.Serializable
import com.google.gson.annotations.SerializedName

/***
 * Default MRec strategy config, deserialized from JSON data.
 */
@Keep
data class DefaultMRecConfig(
    @SerializedName("ad_platform")
    val adPlatform: String,
    @SerializedName("ad_unit_id")
    val adUnitId: String,
    @SerializedName("ad_amz_slot_id")
    val adAmazonSlotId: String?,
) : Serializable, StrategyConfig
