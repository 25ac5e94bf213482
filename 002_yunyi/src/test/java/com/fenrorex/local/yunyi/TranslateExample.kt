package com.fenrorex.local.yunyi

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/**
 * The host's part, run under Robolectric: starts the helper as the app does, prepares a pair and
 * translates. -Dtext, -Dfrom and -Dto choose the query and the language ids.
 */
@RunWith(RobolectricTestRunner::class)
class TranslateExample {

    @Test
    fun run() {
        val context = RuntimeEnvironment.getApplication()
        val text = System.getProperty("text", "你好")
        val from = System.getProperty("from", "0").toInt()
        // 0 to 3 is the pair "zh-cn_en" in getLanguage.
        val to = System.getProperty("to", "3").toInt()
        YunyiLocalHelper.init(context)
        // The reply may be a refusal, but translate still runs and prints its code.
        YunyiLocalHelper.initLanguage(from, to, object : IReplyCallback {
            override fun onReply(state: Int, describe: String?) {
                println("initLanguage ${YunyiLocalHelper.getLanguage(from, to)}: state $state, describe $describe")
            }
        })
        val result = LocalYunyiTranslate(context).translate(1, text, from, to)
        println("translate \"$text\": code ${result.code}, msg ${result.msg}, " +
                "results ${result.results?.joinToString { "${it.src} -> ${it.dst}" }}")
    }
}
