package com.fenrorex.local.synthesis.utils

class ENProcessor : IProcessor {

    /**
     * LJSpeech symbols: "pad", "-", the punctuation, then A-Z and a-z, ids 0 to 63.
     */
    private val SymbolToId = symbolToId()

    private fun symbolToId(): Map<String, Int> {
        // The list order fixes the ids: pad 0, "-" 1, punctuation 2 to 11, A-Z 12 to 37, a-z 38 to
        // 63.
        val symbols = listOf("pad", "-") + "!'(),.:;? ".map { it.toString() } +
                ('A'..'Z').map { it.toString() } + ('a'..'z').map { it.toString() }
        return symbols.withIndex().associate { it.value to it.index }
    }

    /**
     * Text is lower-cased and its whitespace collapsed; characters missing from the table are left
     * out. For example, "Hi!" gives [45, 46, 2].
     */
    override fun textToIds(text: String): IntArray {
        val ids = arrayListOf<Int>()
        // The text is lower-cased first, so ids 12 to 37 are never produced. trim drops spaces at
        // the edges.
        text.lowercase().replace("\\s+".toRegex(), " ").trim().forEach {
            SymbolToId[it.toString()]?.let { id -> ids.add(id) }
        }
        return ids.toIntArray()
    }
}
