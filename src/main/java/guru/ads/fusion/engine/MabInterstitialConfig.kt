/*
 * Interstitial strategy settings that Gson fills from snake_case JSON keys: a required aggregator
 * config list, plus a nullable show timeout in seconds, dynamic floor price flag and cache limit.
 */
package guru.ads.fusion.engine

import androidx.annotation.Keep
import java.io.Serializable
import com.google.gson.annotations.SerializedName

@Keep
data class MabInterstitialConfig(
    @field:SerializedName("aggregator_configs")
    val aggregatorConfigs: List<AggregatorConfig>,
    @field:SerializedName("show_timeout_second")
    val showTimeoutInSecond: Double?,
    @field:SerializedName("experimental_dynamic_fp")
    val experimentalDynamicFloorPrice: Boolean?,
    @field:SerializedName("max_cache_count")
    val maxCacheCount: Int? = null
) : Serializable, StrategyConfig
