// Stand-in for the maker's text helpers for speech.
package com.fenrorex.universal.utils

object SpeechUtils {

    private const val PUNCTUATION = "!,.:;?！，。：；？、…"

    /**
     * Cuts text into pieces of at most limit characters, after the last punctuation mark that fits,
     * else after the last space, else at the limit.
     */
    fun splitSpeakText(text: String, limit: Int): List<String> {
        val pieces = mutableListOf<String>()
        var rest = text.trim()
        while (rest.length > limit) {
            val head = rest.substring(0, limit)
            var end = head.indexOfLast { it in PUNCTUATION } + 1
            if (end == 0) end = head.lastIndexOf(' ')
            if (end <= 0) end = limit
            pieces.add(rest.substring(0, end).trim())
            rest = rest.substring(end).trim()
        }
        if (rest.isNotEmpty()) pieces.add(rest)
        return pieces
    }
}
