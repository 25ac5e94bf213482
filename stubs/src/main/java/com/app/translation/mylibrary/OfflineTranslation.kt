// Stand-in for the vendor's offline translation SDK. Its licence server and model server are not
// had here: the licence is always refused, so no language pair is ever authorised or initialised,
// and no model can be downloaded.
package com.app.translation.mylibrary

import android.content.Context

class OfflineTranslation private constructor() {

    /** Asks the licence server for key's licence; the server here always refuses. */
    fun verification(context: Context, key: String, listener: VerificationListener) {
        listener.fail("licence refused for key $key: the licence server is not reachable")
    }

    /** Authorisation comes before init, and it is never given here: always NOT_AUTHORIZED. */
    fun init(language: String): Int = NOT_AUTHORIZED

    /** Null for a pair that is not initialised, which is every pair here. */
    fun translation(query: String, language: String): String? = null

    fun download(language: String, listener: DownLoadListener) {
        listener.failure(DOWNLOAD_FAILED)
    }

    /** Nothing is held for a pair that never initialised. */
    fun release(language: String) {}

    companion object {
        const val NOT_AUTHORIZED = 10001
        const val DOWNLOAD_FAILED = 10002
        private val instance = OfflineTranslation()

        fun getInstance(): OfflineTranslation = instance
    }
}
