/*
 * Serves ITranslate requests from the offline translator: the two ids become a pair key, the pair
 * is initialised on first use, and the output or a failure code is wrapped in a TransResult.
 */
package com.fenrorex.local.yunyi

import android.content.Context

import com.fenrorex.logger.Logger
import com.fenrorex.universal.entity.translate.Result
import com.fenrorex.universal.entity.translate.TransResult
import com.fenrorex.universal.translate.ITranslate

class LocalYunyiTranslate(private val context: Context) : ITranslate {

    override fun retryCount(count: Int) {

    }

    override fun translate(session: Int, query: String, fromId: Int, toId: Int): TransResult {
        var ret: String? = ""

        val language = YunyiLocalHelper.getLanguage(fromId, toId)

        var isInit = YunyiLocalHelper.isInitLanguage(language)
        if (!isInit) {
            // Uses the synchronous init, which neither waits for nor checks authorisation.
            isInit = YunyiLocalHelper.initLanguage(language) == 0
        }

        if (isInit) {
            ret = YunyiLocalHelper.translation?.translation(query, language)
        }

        Logger.i("translate language : $language, src : $query result : $ret")

        // Empty or null output, including after a failed init, yields code 59001 with no results.
        return if (ret.isNullOrEmpty()) {
            TransResult(session, fromId.toString(), toId.toString(), 59001, "translate failure", null)
        } else {
            TransResult(session, fromId.toString(), toId.toString(), 0, "", arrayOf(Result(query, ret)))
        }
    }

    override fun onDestroy() {

        YunyiLocalHelper.destroy()
    }

}
