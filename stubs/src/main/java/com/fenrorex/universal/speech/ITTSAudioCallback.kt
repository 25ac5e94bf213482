// Stand-in for the maker's listener for a finished synthesis's audio file.
package com.fenrorex.universal.speech

interface ITTSAudioCallback {

    fun onTTSAudio(session: Int, audioType: Int, audioPath: String)
}
