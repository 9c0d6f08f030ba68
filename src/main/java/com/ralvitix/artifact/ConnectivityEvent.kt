/*
 * Receives the new connection labels each time they change.
 */
package com.ralvitix.artifact

interface ConnectivityEvent {
    fun OnNetConnectivityChanging(connectionTypes: Array<String>)
}
