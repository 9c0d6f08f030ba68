/*
 * Converts Fusion ad SDK objects (ads, errors, rewards and load failures) into string-keyed maps,
 * filling missing strings with "unknown" or "" so the keys are always present. The error converter
 * is reused inside the load-failure map, where a null error becomes an empty map.
 */
package com.ralvitix.unity.ads.fusion

import guru.ads.fusion.core.FusionAd
import guru.ads.fusion.core.FusionError
import guru.ads.fusion.core.FusionReward
import guru.ads.fusion.core.LoadFailedInfo

/**
 * Builds a linked map so keys keep insertion order, and adds a nested "context" entry only when
 * the ad has a context.
 */
internal fun FusionAd.fusionAdToMap(): Map<String, Any?> {
  return linkedMapOf<String, Any?>(
    "engine_id" to engineId,
    "ad_type" to adType.name,
    "ad_platform" to adPlatform.name,
    "ad_unit_id" to (adUnitId ?: "unknown"),
    "revenue" to revenue,
    "format" to (format ?: "unknown"),
    "waterfall_name" to (waterfallName ?: "unknown"),
    "placement" to (placement ?: "unknown"),
    "network_name" to (networkName ?: "unknown"),
    "network_placement" to (networkPlacement ?: "unknown"),
    "creative_id" to (creativeId ?: "unknown"),
    "ad_review_creative_id" to (adReviewCreativeId ?: "unknown"),
  ).also { map ->
    context?.let { adContext ->
      map["context"] = mapOf(
        "fa_unit_id" to adContext.faUnitId
      )
    }
  }
}

/**
 * A null receiver returns null, so each caller chooses its own fallback.
 */
internal fun FusionError?.errorToMap(): Map<String, Any?>? {
  if (this == null) return null
  return mapOf(
    "error_code" to errorCode,
    "message" to message,
    "info" to (info ?: ""),
    "waterfall_name" to (waterfallName ?: "unknown"),
  )
}

internal fun FusionReward?.rewardToMap(): Map<String, Any?>? {
  if (this == null) return null
  return mapOf(
    "reward_amount" to rewardAmount,
  )
}

internal fun LoadFailedInfo.loadFailedInfoToMap(): Map<String, Any?> {
  return mapOf(
    "engineId" to engineId,
    "ad_platform" to adPlatform.name,
    "ad_type" to adType.name,
    "ad_unit_id" to adUnitId,
    "error" to (error.errorToMap() ?: emptyMap<String, Any?>())
  )
}
