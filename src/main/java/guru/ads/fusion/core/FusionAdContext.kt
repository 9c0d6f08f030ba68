/*
 * Optional context attached to a FusionAd or LoadFailedInfo; faUnitId defaults to null.
 */
package guru.ads.fusion.core

data class FusionAdContext(
    val faUnitId: String? = null
)
