/*
 * Runtime exception that carries a string code and optional details with its message.
 */
package com.ralvitix.unity.ads.fusion

class FusionAdsException(
  val code: String,
  override val message: String? = null,
  val details: Any? = null,
) : RuntimeException(message)
