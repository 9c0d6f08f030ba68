/*
 * Carries evaluate's outcome, which counts as matched exactly when missReason is null.
 */
package guru.ads.fusion.admob

data class AdMobFloorTargetingResult(
    val revenueOverride: Double,
    val mediationGroupName: String?,
    val missReason: AdMobFloorTargetingMissReason?,
) {
    val matched: Boolean
        get() = missReason == null
}
