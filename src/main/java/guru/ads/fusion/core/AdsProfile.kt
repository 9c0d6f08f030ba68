/*
 * Carries the settings that GuruAdsSdk.initialize receives: the ad platforms to use, keys and ids
 * for each network, user and debug options, segments and client bidder profiles. Gson reads them
 * from JSON under the serialized names, and the class is Serializable.
 */
package guru.ads.fusion.core

import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName
import guru.ads.fusion.clientbidding.ClientBidderProfile
import guru.ads.fusion.engine.AdPlatform
import java.io.Serializable

/**
 * Kept from code shrinking so that Gson's reflection still finds fields that match the serialized
 * names.
 */
@Keep
data class AdsProfile(
    @SerializedName("ad_platforms") val adPlatforms: Set<AdPlatform>,
    @SerializedName("max_sdk_key") val maxSdkKey: String,
    @SerializedName("iron_source_sdk_key") val ironSourceAppKey: String?,
    @SerializedName("pangle_app_id") val pangleAppId: String?,
    @SerializedName("amazon_app_id") val amazonAppId: String?,
    @SerializedName("pubmatic_store_url") val pubmaticStoreUrl: String?,
    @SerializedName("uid2_token") val uid2Token: String?,
    @SerializedName("user_id") val userId: String = "",
    @SerializedName("tp_creative_key") val tpCreativeKey: String = "",
    @SerializedName("debug_mode") val debugMode: Boolean = false,
    @SerializedName("segments") val segments: SegmentCollectionWrapper = SegmentCollectionWrapper(
        emptyList()
    ),
    @SerializedName("max_disable_b2b_ad_unit_ids") val maxB2BDisabledAdUnitIds: List<String>?,
    @SerializedName("client_bidder_profiles") val clientBidderProfilesData: List<ClientBidderProfile>?
) : Serializable {
    /**
     * Returns an empty list when client_bidder_profiles is absent or null, so callers can iterate
     * without a null check.
     */
    val clientBidderProfiles: List<ClientBidderProfile>
        get() = clientBidderProfilesData ?: emptyList()
}
