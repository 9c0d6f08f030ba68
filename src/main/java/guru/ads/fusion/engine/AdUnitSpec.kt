/*
 * Describes one ad unit, with Gson annotations mapping snake_case JSON keys to fields, and derives
 * a per-impression floor from the floor eCPM.
 */
package guru.ads.fusion.engine

import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName

@Keep
data class AdUnitSpec(
    @SerializedName("ad_unit_id")
    val adUnitId: String,
    @SerializedName("ad_amz_slot_id")
    val adAmazonSlotId: String?,
    @SerializedName("floor_ecpm")
    val floorEcpm: Double = 0.0,
    @SerializedName("provider_config_key")
    val providerConfigKey: String? = null,
    @SerializedName("provider_config")
    val providerConfig: Map<String, Any>? = null,
) {
    /**
     * eCPM is per thousand impressions, so dividing by 1000 gives a per-impression value, e.g. 2.5
     * becomes 0.0025; it is recomputed on each read.
     */
    val floor: Double get() = floorEcpm / 1000
}
