/*
 * Immutable record of one call's outcome, keyed by callId, with optional error fields.
 */
package com.ralvitix.unity.ads.fusion

class InvokeResult(
    val callId: Int,
    val success: Boolean,
    val result: Any,
    val message: String? = null,
    val errorCode: String? = null,
    val errorDetails: Map<String, Any>? = null
)
