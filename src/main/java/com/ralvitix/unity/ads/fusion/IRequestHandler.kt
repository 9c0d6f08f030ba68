package com.ralvitix.unity.ads.fusion

/**
 * Unity's answer channel for requests such as initialize (implemented on the C# side).
 */
interface IRequestHandler {
    fun onResponse(result: InvokeResult)
}
