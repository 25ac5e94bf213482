package com.fenrorex.local.synthesis.utils

import net.sourceforge.pinyin4j.PinyinHelper
import net.sourceforge.pinyin4j.format.HanyuPinyinCaseType
import net.sourceforge.pinyin4j.format.HanyuPinyinOutputFormat
import net.sourceforge.pinyin4j.format.HanyuPinyinToneType
import net.sourceforge.pinyin4j.format.HanyuPinyinVCharType

object ZHProcessor : IProcessor {

    private const val PAUSE = "#3"
    private const val PUNCTUATION = "!,.:;?！，。：；？、…"

    private val INITIALS = listOf("^", "b", "c", "ch", "d", "f", "g", "h", "j", "k", "l", "m", "n",
            "p", "q", "r", "s", "sh", "t", "x", "z", "zh")

    private val FINALS = listOf("a", "ai", "an", "ang", "ao", "e", "ei", "en", "eng", "er", "i", "ia",
            "ian", "iang", "iao", "ie", "ii", "iii", "in", "ing", "iong", "iou", "o", "ong", "ou", "u",
            "ua", "uai", "uan", "uang", "uei", "uen", "ueng", "uo", "v", "van", "ve", "vn")

    /**
     * Baker symbols: "pad", "sil", "#0".."#3", the initials, each final with tones 1 to 5, "eos".
     */
    private val SymbolToId = (listOf("pad", "sil", "#0", "#1", "#2", "#3") + INITIALS +
            FINALS.flatMap { final -> (1..5).map { "$final$it" } } + "eos")
            .withIndex().associate { it.value to it.index }

    private val format = HanyuPinyinOutputFormat().apply {
        caseType = HanyuPinyinCaseType.LOWERCASE
        toneType = HanyuPinyinToneType.WITH_TONE_NUMBER
        vCharType = HanyuPinyinVCharType.WITH_V
    }

    /**
     * Each Chinese character gives its initial and its final with the tone, punctuation a pause;
     * the sequence is framed by "sil" and closed by "eos". For example, "你好" (ni3 hao3) gives
     * [1, 18, 80, 13, 50, 1, 218]. Text without a Chinese syllable gives an empty array.
     */
    override fun textToIds(text: String): IntArray {
        val symbols = mutableListOf("sil")
        var spoken = false
        for (ch in text) {
            if (ch in PUNCTUATION) {
                // A pause only follows a spoken symbol, never the opening "sil" or another pause,
                // so "你，，好" gives a single #3.
                if (symbols.last() != "sil" && symbols.last() != PAUSE) {
                    symbols.add(PAUSE)
                }
                continue
            }
            // Only the first reading of a character with several is used. Characters pinyin4j
            // gives no pinyin for, such as Latin letters, are skipped.
            val pinyin = PinyinHelper.toHanyuPinyinStringArray(ch, format)?.firstOrNull() ?: continue
            val syllable = split(pinyin)
            // A syllable is kept whole or dropped whole, so an unknown final also drops its
            // initial.
            if (syllable.all { SymbolToId.containsKey(it) }) {
                symbols.addAll(syllable)
                spoken = true
            }
        }
        // Text that is only punctuation or unknown characters gives an empty array rather than
        // "sil sil eos".
        if (!spoken) {
            return IntArray(0)
        }
        symbols.add("sil")
        symbols.add("eos")
        return symbols.map { SymbolToId.getValue(it) }.toIntArray()
    }

    /**
     * "zhang1" gives zh, ang1; a syllable with no initial takes "^", with y and w written as the
     * vowels they stand for ("yu" gives v1, "wei" uei1).
     */
    private fun split(pinyin: String): List<String> {
        val tone = pinyin.last()
        val body = pinyin.dropLast(1)
        // The longest match wins, so "zh" beats "z". y and w are not initials, so they reach the
        // branches below.
        val initial = INITIALS.filter { it != "^" && body.startsWith(it) }.maxByOrNull { it.length } ?: "^"
        var final = when {
            initial != "^" -> body.substring(initial.length)
            body.startsWith("yu") -> "v" + body.substring(2)
            // "yin" gives in and "wu" gives u. The other y and w syllables put back i or u.
            body.startsWith("yi") || body.startsWith("wu") -> body.substring(1)
            body.startsWith("y") -> "i" + body.substring(1)
            body.startsWith("w") -> "u" + body.substring(1)
            else -> body
        }
        // After j, q and x the written u is ü: "qu4" gives q, v4, and "xuan" gives x, van.
        if (initial in listOf("j", "q", "x") && final.startsWith("u")) {
            final = "v" + final.substring(1)
        }
        final = when {
            // "zi4" gives ii4 and "shi4" gives iii4. iu, ui and un are spelled out in full, so
            // "liu4" gives iou4.
            final == "i" && initial in listOf("zh", "ch", "sh", "r") -> "iii"
            final == "i" && initial in listOf("z", "c", "s") -> "ii"
            final == "iu" -> "iou"
            final == "ui" -> "uei"
            final == "un" -> "uen"
            else -> final
        }
        return listOf(initial, "$final$tone")
    }
}
