/*
 * Turns text into integer ids. The text first goes through Korean.hangulToJamo, and each character
 * of the result is looked up in a fixed symbol table; characters with no entry are dropped.
 * IdToSymbol holds the reverse table keyed by decimal strings, but textToIds reads only
 * SymbolToId.
 */
package com.fenrorex.local.synthesis.utils

object KRProcessor : IProcessor {

    /**
     * Both tables are built once, when the object is first used.
     */
    private val SymbolToId = symbolToId()
    private val IdToSymbol = idToSymbol()

    private fun symbolToId(): Map<String, Int> {
        // Keys longer than one character, such as pad, eos and the entry that starts with a space,
        // never match, because textToIds looks up single characters. Hyphen maps to 7, so
        // textToIds never produces id 1.
        return mapOf(
                "pad" to 0, "-" to 7, "!" to 2, "'" to 3, "(" to 4, ")" to 5, "," to 6, "." to 8,
                " to" to 9, ";" to 10, "?" to 11, " " to 12, "ᄀ" to 13, "ᄁ" to 14, "ᄂ" to 15,
                "ᄃ" to 16, "ᄄ" to 17, "ᄅ" to 18, "ᄆ" to 19, "ᄇ" to 20, "ᄈ" to 21, "ᄉ" to 22,
                "ᄊ" to 23, "ᄋ" to 24, "ᄌ" to 25, "ᄍ" to 26, "ᄎ" to 27, "ᄏ" to 28, "ᄐ" to 29,
                "ᄑ" to 30, "ᄒ" to 31, "ᅡ" to 32, "ᅢ" to 33, "ᅣ" to 34, "ᅤ" to 35, "ᅥ" to 36,
                "ᅦ" to 37, "ᅧ" to 38, "ᅨ" to 39, "ᅩ" to 40, "ᅪ" to 41, "ᅫ" to 42, "ᅬ" to 43,
                "ᅭ" to 44, "ᅮ" to 45, "ᅯ" to 46, "ᅰ" to 47, "ᅱ" to 48, "ᅲ" to 49, "ᅳ" to 50,
                "ᅴ" to 51, "ᅵ" to 52, "ᆨ" to 53, "ᆩ" to 54, "ᆪ" to 55, "ᆫ" to 56, "ᆬ" to 57,
                "ᆭ" to 58, "ᆮ" to 59, "ᆯ" to 60, "ᆰ" to 61, "ᆱ" to 62, "ᆲ" to 63, "ᆳ" to 64,
                "ᆴ" to 65, "ᆵ" to 66, "ᆶ" to 67, "ᆷ" to 68, "ᆸ" to 69, "ᆹ" to 70, "ᆺ" to 71,
                "ᆻ" to 72, "ᆼ" to 73, "ᆽ" to 74, "ᆾ" to 75, "ᆿ" to 76, "ᇀ" to 77, "ᇁ" to 78,
                "ᇂ" to 79, "eos" to 80
        )
    }

    /**
     * key must be String!
     */
    private fun idToSymbol(): Map<String, String> {
        // Keys are decimal strings, so a lookup needs id.toString(); ids 1 and 7 both give the
        // hyphen.
        return mapOf(
                "0" to "pad", "1" to "-", "2" to "!", "3" to "'", "4" to "(", "5" to ")",
                "6" to ",", "7" to "-", "8" to ".", "9" to " to", "10" to ";", "11" to "?",
                "12" to " ", "13" to "ᄀ", "14" to "ᄁ", "15" to "ᄂ", "16" to "ᄃ", "17" to "ᄄ",
                "18" to "ᄅ", "19" to "ᄆ", "20" to "ᄇ", "21" to "ᄈ", "22" to "ᄉ", "23" to "ᄊ",
                "24" to "ᄋ", "25" to "ᄌ", "26" to "ᄍ", "27" to "ᄎ", "28" to "ᄏ", "29" to "ᄐ",
                "30" to "ᄑ", "31" to "ᄒ", "32" to "ᅡ", "33" to "ᅢ", "34" to "ᅣ", "35" to "ᅤ",
                "36" to "ᅥ", "37" to "ᅦ", "38" to "ᅧ", "39" to "ᅨ", "40" to "ᅩ", "41" to "ᅪ",
                "42" to "ᅫ", "43" to "ᅬ", "44" to "ᅭ", "45" to "ᅮ", "46" to "ᅯ", "47" to "ᅰ",
                "48" to "ᅱ", "49" to "ᅲ", "50" to "ᅳ", "51" to "ᅴ", "52" to "ᅵ", "53" to "ᆨ",
                "54" to "ᆩ", "55" to "ᆪ", "56" to "ᆫ", "57" to "ᆬ", "58" to "ᆭ", "59" to "ᆮ",
                "60" to "ᆯ", "61" to "ᆰ", "62" to "ᆱ", "63" to "ᆲ", "64" to "ᆳ", "65" to "ᆴ",
                "66" to "ᆵ", "67" to "ᆶ", "68" to "ᆷ", "69" to "ᆸ", "70" to "ᆹ", "71" to "ᆺ",
                "72" to "ᆻ", "73" to "ᆼ", "74" to "ᆽ", "75" to "ᆾ", "76" to "ᆿ", "77" to "ᇀ",
                "78" to "ᇁ", "79" to "ᇂ", "80" to "eos"
        )
    }

    override fun textToIds(text: String): IntArray {
        val ids = arrayListOf<Int>()
        val chs = Korean.hangulToJamo(text)
        chs.forEach {
            // If hangulToJamo yields '?', ',' and ' ', the result is [11, 6, 12]. A character with
            // no entry gets -1 and is skipped, so the output can be shorter than that sequence or
            // empty.
            var id = SymbolToId[it.toString()] ?: -1
            if (id >= 0) {
                ids.add(id)
            }
        }
        return ids.toIntArray()
    }
}
