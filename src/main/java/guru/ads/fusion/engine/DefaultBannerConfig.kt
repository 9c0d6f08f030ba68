package guru.ads.fusion.engine

import androidx.annotation.Keep
import java.io.Serializable
import com.google.gson.annotations.SerializedName

/**
 * Keep retains field names, so the SerializedName mapping survives code shrinking.
 */
@Keep
data class DefaultBannerConfig(
    /**
     * 广告平台
     */
    @field:SerializedName("ad_platform") val adPlatform:String,

    /**
     * AdUnitID
     */
    @field:SerializedName("ad_unit_id") val adUnitId:String,

    /**
     * 亚马逊的自定义id
     */
    @field:SerializedName("ad_amz_slot_id")val adAmazonSlotId:String?,
): Serializable,StrategyConfig
