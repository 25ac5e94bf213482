package com.fenrorex.local.synthesis.utils

object Korean {

    private const val FIRST_SYLLABLE = '가'
    private const val SYLLABLE_COUNT = 11172
    private const val LEAD = '\u1100'
    private const val VOWEL = '\u1161'
    /**
     * This is one below the first trailing consonant, because a tail index of 0 means the syllable
     * has none.
     */
    private const val TAIL = '\u11A7'

    /**
     * Splits each Hangul syllable into its leading consonant, vowel and, if it has one, trailing
     * consonant jamo; other characters pass through. For example, "한" gives ᄒ ᅡ ᆫ.
     */
    fun hangulToJamo(text: String): String {
        val jamo = StringBuilder()
        for (ch in text) {
            val code = ch - FIRST_SYLLABLE
            if (code !in 0 until SYLLABLE_COUNT) {
                jamo.append(ch)
                continue
            }
            // 588 is 21 vowels times 28 tail slots. "한" is code 10588: lead 18, vowel 0, tail 4.
            jamo.append(LEAD + code / 588).append(VOWEL + code % 588 / 28)
            if (code % 28 > 0) {
                jamo.append(TAIL + code % 28)
            }
        }
        return jamo.toString()
    }
}
