/*
 * Runs YunyiLocalHelper and LocalYunyiTranslate against the offline-translation SDK stub. That
 * stub refuses every licence, never initialises a pair and fails every download. The tests
 * therefore check how each failure is reported: the reply state for initLanguage, the result
 * fields for translate, and the message printed for download. They also check how language ids map
 * to pair keys.
 */
package com.fenrorex.local.yunyi

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.ByteArrayOutputStream
import java.io.PrintStream

@RunWith(RobolectricTestRunner::class)
class YunyiTest {

    private val context = RuntimeEnvironment.getApplication()

    @Test
    fun initLanguageRepliesTheLicenceRefusal() {
        YunyiLocalHelper.init(context)
        var reply: Pair<Int, String?>? = null
        YunyiLocalHelper.initLanguage(0, 3, object : IReplyCallback {
            override fun onReply(state: Int, describe: String?) {
                reply = state to describe
            }
        })
        // A refused licence gives state 11001, with the refusal text passed through in describe.
        assertEquals(11001, reply?.first)
        assertTrue(reply?.second!!.contains("licence refused"))
        assertFalse(YunyiLocalHelper.haveAuthorized)
        assertFalse(YunyiLocalHelper.isInitLanguage(0, 3))
    }

    @Test
    fun translateFailsWhileTheLicenceRefuses() {
        YunyiLocalHelper.init(context)
        val result = LocalYunyiTranslate(context).translate(7, "你好", 0, 3)
        assertEquals(7, result.session)
        // While the licence is refused, a translation keeps its session and returns code 59001
        // with "translate failure" and no results.
        assertEquals(59001, result.code)
        assertEquals("translate failure", result.msg)
        assertNull(result.results)
        assertFalse(YunyiLocalHelper.isInitLanguage("zh-cn_en"))
    }

    @Test
    fun pairsAreKeyedAsSourceTarget() {
        // A pair is keyed "source_target" from the two language ids.
        assertEquals("zh-cn_en", YunyiLocalHelper.getLanguage(0, 3))
        assertEquals("en_ja", YunyiLocalHelper.getLanguage(3, 18))
        // Id 5 gives an empty source part, so the key starts with "_".
        assertEquals("_en", YunyiLocalHelper.getLanguage(5, 3))
    }

    @Test
    fun downloadReportsTheFailureAndDestroyReleasesPairs() {
        val out = ByteArrayOutputStream()
        val stdout = System.out
        // Failures reach only the log, which prints to standard output, so the output is captured
        // to look for the message.
        System.setOut(PrintStream(out, true, "UTF-8"))
        try {
            YunyiLocalHelper.download("zh-cn_en")
            // The report may come from another thread, so the test polls for up to 5 seconds.
            val deadline = System.currentTimeMillis() + 5000
            while (!out.toString("UTF-8").contains("download local zh-cn_en failure") &&
                    System.currentTimeMillis() < deadline) {
                Thread.sleep(20)
            }
        } finally {
            // Restores the real standard output even if the wait throws.
            System.setOut(stdout)
        }
        assertTrue(out.toString("UTF-8").contains("download local zh-cn_en failure"))
        // Destroying must leave the pair uninitialised.
        LocalYunyiTranslate(context).onDestroy()
        assertFalse(YunyiLocalHelper.isInitLanguage("zh-cn_en"))
    }
}
