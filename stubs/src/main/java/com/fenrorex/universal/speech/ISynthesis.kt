// Stand-in for the maker's speech-synthesis interface that the app calls.
package com.fenrorex.universal.speech

interface ISynthesis {

    fun autoCleanPlay(clean: Boolean): ISynthesis

    fun autoPlay(autoPlay: Boolean): ISynthesis

    fun callback(callback: ISynthesisCallback): ISynthesis

    fun ttsAudioCallback(callback: ITTSAudioCallback): ISynthesis

    fun putSynthesis(data: SynthesisData): Boolean

    fun startSynthesis(data: SynthesisData): Boolean

    fun stopSynthesis()

    fun destroy()
}
