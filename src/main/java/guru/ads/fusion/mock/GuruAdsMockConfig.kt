/*
 * Settings for the mock ad platform, read from snake_case JSON keys through Gson; every field
 * defaults to off or zero, and @Keep keeps the class from being renamed by the shrinker.
 */
package guru.ads.fusion.mock

import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName

@Keep
data class GuruAdsMockConfig(
  @SerializedName("enable_mock") val enableMock: Boolean = false,
  @SerializedName("force_load_failed") val forceLoadFailed: Boolean = false,

  @SerializedName("reward_revenue") val rewardRevenue: Double = 0.0,
  @SerializedName("interstitial_revenue") val interstitialRevenue: Double = 0.0,
  @SerializedName("banner_revenue") val bannerRevenue: Double = 0.0,
  @SerializedName("mrec_revenue") val mrecRevenue: Double = 0.0
)
