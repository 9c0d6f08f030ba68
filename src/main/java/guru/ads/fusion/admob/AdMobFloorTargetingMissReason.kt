/*
 * Reasons why evaluate fell back to the fixed miss revenue.
 */
package guru.ads.fusion.admob

enum class AdMobFloorTargetingMissReason {
    DEFAULT_GROUP,
    MISSING_MEDIATION_GROUP_NAME,
    INVALID_MEDIATION_GROUP_NAME,
    STRICT_GROUP_MISMATCH,
    STRICT_SUFFIX_PARSE_FAILED,
}
