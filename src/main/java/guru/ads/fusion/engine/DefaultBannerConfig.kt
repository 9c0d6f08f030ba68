package guru.ads.fusion.engine

import androidx.annotation.Keep
import java.io.Serializable
import com.google.gson.annotations.SerializedName as JsonKey

/**
 * Keep retains field names, so the JsonKey mapping survives code shrinking.
 */
@Keep
data class DefaultBannerConfig(
    /**
     * 广告平台
     */
    @field:JsonKey("ad_platform") val adPlatform:String,

    /**
     * AdUnitID
     */
    @field:JsonKey("ad_unit_id") val adUnitId:String,

    /**
     * 亚马逊的自定义id
     */
    @field:JsonKey("ad_amz_slot_id")val adAmazonSlotId:String?,
): Serializable,StrategyConfig
