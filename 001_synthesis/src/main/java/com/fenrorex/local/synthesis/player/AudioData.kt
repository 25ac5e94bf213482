/*
 * Pairs a session id and optional text with a chunk of float samples that is queued for playback.
 */
package com.fenrorex.local.synthesis.player

import java.util.Arrays

data class AudioData(
        val session: Int,
        val text: String? = null,
        val audio: FloatArray
) {
    /**
     * A data class would compare arrays by reference, so this override compares audio by content;
     * two chunks with equal samples, text and session are equal.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false
        other as AudioData
        if (session != other.session) return false
        if (text != other.text) return false
        if (!audio.contentEquals(other.audio)) return false
        return true
    }

    override fun hashCode(): Int {
        var result = session
        result = 31 * result + (text?.hashCode() ?: 0)
        result = 31 * result + audio.contentHashCode()
        return result
    }

    /**
     * Prints every sample, so real audio produces a very long string.
     */
    override fun toString(): String {
        return "AudioData(session=$session, text=$text, audio=${Arrays.toString(audio)})"
    }
}
