package guru.ads.fusion.engine

import androidx.annotation.Keep
import java.io.Serializable
import com.google.gson.annotations.SerializedName as JsonKey

/**
 * JSON keys differ from property names; only aggregatorConfigs is non-nullable, and maxCacheCount
 * defaults to null.
 */
@Keep
data class MabInterstitialConfig(
    @field:JsonKey("aggregator_configs")
    val aggregatorConfigs: List<AggregatorConfig>,
    @field:JsonKey("show_timeout_second")
    val showTimeoutInSecond: Double?,
    @field:JsonKey("experimental_dynamic_fp")
    val experimentalDynamicFloorPrice: Boolean?,
    @field:JsonKey("max_cache_count")
    val maxCacheCount: Int? = null
) : Serializable, StrategyConfig
