// Stand-in for the RootEncoder streaming library (not served here): the callbacks of one stream.
package com.pedro.common

/**
 * Lacks RootEncoder's onNewBitrate callback.
 */
interface ConnectChecker {
    fun onConnectionStarted(url: String)
    fun onConnectionSuccess()
    fun onConnectionFailed(reason: String)
    fun onDisconnect()
    fun onAuthError()
    fun onAuthSuccess()
}
