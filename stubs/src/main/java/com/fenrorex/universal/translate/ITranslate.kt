// Stand-in for the maker's translation interface that the app calls.
package com.fenrorex.universal.translate

import com.fenrorex.universal.entity.translate.TransResult

interface ITranslate {

    fun retryCount(count: Int)

    fun translate(session: Int, query: String, fromId: Int, toId: Int): TransResult

    fun onDestroy()
}
