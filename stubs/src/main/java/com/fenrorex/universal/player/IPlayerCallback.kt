// Stand-in for the maker's player listener.
package com.fenrorex.universal.player

interface IPlayerCallback {

    fun onPlayerStarted(sessionId: Int)

    fun onPlayerFinished(sessionId: Int)

    fun onPlayerFailure(sessionId: Int, error: Int)
}
