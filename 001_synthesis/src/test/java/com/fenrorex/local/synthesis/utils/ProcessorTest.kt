/*
 * Checks each language's text processor against exact id arrays, including how pinyin is split and
 * which characters are left out.
 */
package com.fenrorex.local.synthesis.utils

import org.junit.Assert.assertArrayEquals
import org.junit.Test

class ProcessorTest {

    @Test
    fun eachLanguageTurnsTextToIds() {
        assertArrayEquals(intArrayOf(1, 18, 80, 13, 50, 1, 218), ZHProcessor.textToIds("你好"))
        assertArrayEquals(intArrayOf(45, 46, 2), ENProcessor().textToIds("Hi!"))
        assertArrayEquals(intArrayOf(13, 32), KRProcessor.textToIds("가"))
    }

    @Test
    fun pinyinIsSplitIntoBakerInitialsAndFinals() {
        // yu2 wo3 dui4 liu4, chun1 zi4 shi4 qu4 nv3 yun2
        val ids = intArrayOf(1, 6, 199, 6, 195, 10, 181, 16, 136, 5, 9, 183, 26, 111, 23, 116, 20, 201,
                18, 200, 6, 214, 1, 218)
        assertArrayEquals(ids, ZHProcessor.textToIds("鱼我对六，春字是去女云"))
    }

    @Test
    fun unknownCharactersAreLeftOut() {
        // "abc" contains no Chinese syllable, so the result is empty rather than just sil and eos.
        assertArrayEquals(intArrayOf(), ZHProcessor.textToIds("abc"))
        // The newline and the two spaces collapse to one space (11). 你 is left out, but the space
        // before it stays, so the ids run e(42), space(11), then !(2).
        assertArrayEquals(intArrayOf(45, 46, 6, 11, 57, 45, 42, 55, 42, 11, 2), ENProcessor().textToIds("Hi,\n  there 你!"))
        assertArrayEquals(intArrayOf(31, 32, 56, 12), KRProcessor.textToIds("한 a"))
    }
}
