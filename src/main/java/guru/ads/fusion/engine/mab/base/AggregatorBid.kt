package guru.ads.fusion.engine.mab.base

import guru.ads.fusion.engine.AggregatorConfig

internal data class AggregatorBid(
    val config: AggregatorConfig,
    val useSelfRaise: Boolean = false,
    val selfRaiseFloor: Double? = null,
    val reason: RequestReason? = null,
) {

    /**
     * Выдаёт норму повышения, используемую в подсчётах в текущем случае.
     */
    fun raiseRate(cpm: Double): Double {
        // The rate depends on the cpm and on whether self-raise is used; the config makes the
        // choice.
        return config.selectedRaiseRate(cpm, useSelfRaise)
    }
}
