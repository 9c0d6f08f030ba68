/*
 * Holds one aggregator platform's loading settings; its fields map to JSON keys through Gson's
 * SerializedName, and the class is Serializable. The nullable capability set is exposed as the
 * non-null capabilities, and the flag getters test it for the known strings. selectedRaiseRate
 * chooses either the self or the default tier list, takes the first tier that matches the peak,
 * and otherwise returns the fallback rate.
 */
package guru.ads.fusion.engine

import androidx.annotation.Keep
import guru.ads.fusion.utils.log.Logger
import java.io.Serializable
import com.google.gson.annotations.SerializedName

/**
 * 单个聚合平台的加载配置。
 */
@Keep
data class AggregatorConfig(
    /** 聚合平台 ID */
    @field:SerializedName("aggregator_id") val aggregatorId: String,

    /** 广告平台类型 */
    @field:SerializedName("ad_platform") val adPlatform: String,

    /** 默认上浮比例 */
    @field:SerializedName("raise_rate") val raiseRate: Double,

    /** 上浮梯度；为空或未命中时使用 [raiseRate] */
    @field:SerializedName("raise_rate_tiers") val raiseRateTiers: List<RaiseRateTier>?,

    /** 自身上浮比例；为空时使用 [raiseRate] */
    @field:SerializedName("self_raise_rate") val selfRaiseRate: Double?,

    /** 自身上浮梯度；为空或未命中时使用 [selfRaiseRate]/[raiseRate] */
    @field:SerializedName("self_raise_rate_tiers") val selfRaiseRateTiers: List<RaiseRateTier>?,

    /** 缓存有效时长（秒） */
    @field:SerializedName("cache_expire_second") val cacheExpireInSecond: Double,

    /** 优先级 */
    @field:SerializedName("priority") val priority: Int,

    /** 广告单元 ID 规格 */
    @field:SerializedName("ad_unit_ids") val adUnitIds: List<AdUnitSpec>,

    /** 加载超时（秒） */
    @field:SerializedName("load_timeout_second") val loadTimeoutInSecond: Double?,

    /**
     * 能力列表，可为空。已知值包括 `fixed_floor_price`、
     * `precise_floor_price`、`floor_strategy_priority`。
     */
    @field:SerializedName("capabilities") val capabilitiesData: Set<String>?,
) : Serializable, StrategyConfig {
    companion object {
        const val CAPABILITY_PRECISE_FLOOR_PRICE = "precise_floor_price"
        const val CAPABILITY_FIXED_FLOOR_PRICE = "fixed_floor_price"
        const val CAPABILITY_FLOOR_STRATEGY_PRIORITY = "floor_strategy_priority"
    }

    /**
     * A null capability list from the data becomes an empty set, so the flag getters below never
     * see null.
     */
    val capabilities: Set<String>
        get() = capabilitiesData ?: emptySet()

    val enableFixedFloorPrice: Boolean
        get() = capabilities.contains(CAPABILITY_FIXED_FLOOR_PRICE)

    val enablePreciseFloorPrice: Boolean
        get() = capabilities.contains(CAPABILITY_PRECISE_FLOOR_PRICE)

    /**
     * True when either self setting is present. An empty self tier list with a null selfRaiseRate
     * does not count.
     */
    val hasSelfRaiseConfig: Boolean
        get() = selfRaiseRate != null || !selfRaiseRateTiers.isNullOrEmpty()

    fun selectedRaiseRate(peak: Double, useSelfRaise: Boolean = false): Double {
        // Example: useSelfRaise=true, selfRaiseRate=null, raiseRate=0.1 and no matching self tier
        // gives a result of 0.1.
        val defaultRate = if (useSelfRaise) selfRaiseRate ?: raiseRate else raiseRate
        // Self tiers never fall back to raiseRateTiers. A null self list goes straight to
        // defaultRate.
        val tiers = if (useSelfRaise) selfRaiseRateTiers else raiseRateTiers
        // List order decides the result: the first matching tier wins even if later tiers also
        // match.
        val matchedTier = tiers?.firstOrNull { it.matches(peak) }
        val selectedRate = matchedTier?.raiseRate ?: defaultRate
        Logger.i(
            "AggregatorConfig",
            "selectedRaiseRate peak=$peak useSelfRaise=$useSelfRaise matchedTier=${matchedTier != null} " +
                "selectedRate=$selectedRate defaultRate=$defaultRate"
        )
        return selectedRate
    }
}
