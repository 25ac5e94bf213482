// Stand-in for the maker's speech-synthesis listener.
package com.fenrorex.universal.speech

interface ISynthesisCallback {

    fun onStarted(session: Int)

    fun onPCMAudio(audio: ByteArray)

    fun onMP3Audio(audio: ByteArray)

    fun onPaused()

    fun onResumed()

    fun onFinished()

    fun onError(session: Int, code: Int)
}
