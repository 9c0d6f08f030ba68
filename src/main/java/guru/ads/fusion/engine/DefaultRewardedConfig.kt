/*
 * Holds the settings for a default rewarded-ad strategy, with Gson mapping each snake_case JSON
 * key to its property. requiredFloorPrice divides the eCPM floor by 1000 on each read, so 2.5
 * gives 0.0025, and stays null when no floor is set.
 */
package guru.ads.fusion.engine

import androidx.annotation.Keep
import java.io.Serializable
import com.google.gson.annotations.SerializedName

/**
 * Not a data class, so equals and hashCode compare identity rather than field values.
 */
@Keep
class DefaultRewardedConfig(
    @SerializedName("ad_platform")
    val adPlatform: String,
    @SerializedName("ad_unit_id")
    val adUnitId: String,
    @SerializedName("ad_amz_slot_id")
    val adAmazonSlotId: String?,
    @SerializedName("required_floor_price_ecpm")
    val requiredFloorPriceEcpm: Double?,
    @SerializedName("provider_config_key")
    val providerConfigKey: String? = null,
    @SerializedName("provider_config")
    val providerConfig: Map<String, Any>? = null,
) : Serializable, StrategyConfig {
    /**
     * Required floor price, derived from the eCPM value (eCPM / 1000).
     */
    val requiredFloorPrice: Double?
        get() = if (requiredFloorPriceEcpm == null) null else requiredFloorPriceEcpm / 1000
}
