/*
 * Decides which revenue to report for an AdMob ad, using the requested revenue, the mediation
 * group name from a response Bundle and the capability config. evaluate checks in a fixed order:
 * missing revenue, missing name, the default group, non-strict mode, then strict suffix parsing
 * and comparison. Each miss reports DEFAULT_MISS_REVENUE with a reason, and a match passes the
 * requested revenue through unchanged.
 */
package guru.ads.fusion.admob

import android.os.Bundle

import java.math.BigDecimal
import java.math.RoundingMode

object AdMobFloorTargeting {

    private const val MEDIATION_GROUP_NAME_KEY = "mediation_group_name"
    private const val DEFAULT_MEDIATION_GROUP_NAME = "AdMob (default)"
    /**
     * Revenue reported on every miss, so a missed floor never passes on the requested value.
     */
    private const val DEFAULT_MISS_REVENUE = 0.00001

    fun evaluate(
        requestedRevenue: Double?,
        mediationGroupName: String?,
        config: AdMobFloorTargetingConfig,
    ): AdMobFloorTargetingResult? {
        // A null requested revenue yields no result, before the group name is looked at.
        val revenue = requestedRevenue ?: return null
        // Trimming comes first, so a blank or all-space name counts as missing.
        val normalizedGroupName = mediationGroupName?.trim()?.takeIf(String::isNotEmpty)
            ?: return AdMobFloorTargetingResult(
                revenueOverride = DEFAULT_MISS_REVENUE,
                mediationGroupName = null,
                missReason = AdMobFloorTargetingMissReason.MISSING_MEDIATION_GROUP_NAME,
            )

        if (normalizedGroupName == DEFAULT_MEDIATION_GROUP_NAME) {
            return AdMobFloorTargetingResult(
                revenueOverride = DEFAULT_MISS_REVENUE,
                mediationGroupName = normalizedGroupName,
                missReason = AdMobFloorTargetingMissReason.DEFAULT_GROUP,
            )
        }

        // Without the strict capability, any non-default group is a match.
        if (!config.strictFloorTargeting) {
            return AdMobFloorTargetingResult(
                revenueOverride = revenue,
                mediationGroupName = normalizedGroupName,
                missReason = null,
            )
        }

        // Strict mode: the part after the last '_' must be the requested eCPM.
        val normalizedSuffix = normalizedGroupName
            .substringAfterLast('_', "")
            .takeIf { it.isNotEmpty() }
            ?: return AdMobFloorTargetingResult(
                revenueOverride = DEFAULT_MISS_REVENUE,
                mediationGroupName = normalizedGroupName,
                missReason = AdMobFloorTargetingMissReason.INVALID_MEDIATION_GROUP_NAME,
            )
        // The suffix is empty when there is no '_' or the name ends in '_', which gives INVALID
        // above. Here, text such as 'abc' fails the decimal parse.
        val suffixEcpm = normalizedSuffix.toBigDecimalOrNull()
            ?: return AdMobFloorTargetingResult(
                revenueOverride = DEFAULT_MISS_REVENUE,
                mediationGroupName = normalizedGroupName,
                missReason = AdMobFloorTargetingMissReason.STRICT_SUFFIX_PARSE_FAILED,
            )
        // Revenue is scaled by 1000 to an eCPM, and both sides are rounded HALF_UP to two
        // decimals. For example, revenue 0.5 and suffix 500 both become 500.00.
        val requestedEcpm = normalizeEcpm(revenue * 1000.0)
        val parsedSuffixEcpm = normalizeEcpm(suffixEcpm)

        // Group 'x_500' therefore matches revenue 0.5, while 'x_499.99' is a
        // STRICT_GROUP_MISMATCH.
        return if (parsedSuffixEcpm.compareTo(requestedEcpm) == 0) {
            AdMobFloorTargetingResult(
                revenueOverride = revenue,
                mediationGroupName = normalizedGroupName,
                missReason = null,
            )
        } else {
            AdMobFloorTargetingResult(
                revenueOverride = DEFAULT_MISS_REVENUE,
                mediationGroupName = normalizedGroupName,
                missReason = AdMobFloorTargetingMissReason.STRICT_GROUP_MISMATCH,
            )
        }
    }

    /**
     * Produces the same rounded value strict mode compares, with no trailing zeros or exponent.
     * For example, 0.5 gives 500.00 and then '500'.
     */
    fun formatFloorEcpm(revenue: Double): String {
        return normalizeEcpm(revenue * 1000.0)
            .stripTrailingZeros()
            .toPlainString()
    }

    fun mediationGroupNameFrom(bundle: Bundle?): String? {
        return bundle?.getString(MEDIATION_GROUP_NAME_KEY)
    }

    private fun normalizeEcpm(value: Double): BigDecimal {
        return normalizeEcpm(BigDecimal.valueOf(value))
    }

    private fun normalizeEcpm(value: BigDecimal): BigDecimal {
        return value.setScale(2, RoundingMode.HALF_UP)
    }
}
