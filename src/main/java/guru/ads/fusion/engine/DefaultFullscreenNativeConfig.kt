/*
 * Pairs an ad platform with an ad unit ID, read from the JSON keys ad_platform and ad_unit_id.
 */
package guru.ads.fusion.engine

import androidx.annotation.Keep
import java.io.Serializable
import com.google.gson.annotations.SerializedName

@Keep
data class DefaultFullscreenNativeConfig(
    /**
     * 广告平台
     */
    @field:SerializedName("ad_platform") val adPlatform:String,

    /**
     * AdUnitID
     */
    @field:SerializedName("ad_unit_id") val adUnitId:String,

):Serializable, StrategyConfig
