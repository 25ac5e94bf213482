/*
 * Holds one offline translator and records, per language pair, whether its model was initialised.
 * init stores the application context and runs a verification. The callback-based initLanguage
 * verifies again while no authorisation is recorded, then initialises the pair and reports the
 * status. release and destroy free pair models and mark them uninitialised.
 */
package com.fenrorex.local.yunyi

import android.content.Context

import com.app.translation.mylibrary.DownLoadListener
import com.app.translation.mylibrary.OfflineTranslation
import com.app.translation.mylibrary.VerificationListener
import com.fenrorex.logger.Logger
import com.fenrorex.universal.utils.ConfigUtils

import java.lang.ref.WeakReference
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

object YunyiLocalHelper {

    private var contextRef: WeakReference<Context>? = null
    private var mTranslation: OfflineTranslation? = null
    /**
     * Maps a pair key such as "zh-cn_en" to whether its model initialised; release sets entries to
     * false instead of removing them.
     */
    private val languageMap = mutableMapOf<String, Boolean>()

    /**
     * Set true only after a successful verification whose expiry lies ahead; this object never
     * sets it back to false.
     */
    var haveAuthorized: Boolean = false
    val translation: OfflineTranslation?
        get() {
            // Fetched lazily and cached; if getInstance yields null, the next access asks again.
            if (mTranslation == null) {
                mTranslation = OfflineTranslation.getInstance()
            }

            return mTranslation
        }

    fun init(context: Context) {
        contextRef = WeakReference(context.applicationContext)

        // Read only to create the translator before verification uses it; with the null callback,
        // the outcome just updates haveAuthorized.
        translation
        verification(context, null)
    }

    fun initLanguage(language: String): Int {

        // An already initialised pair returns 0 without calling init again; a missing translator
        // gives -1.
        val isInit: Boolean = languageMap[language] ?: false
        var status = 0

        if (!isInit) {
            status = translation?.init(language) ?: -1
            if (status == 0) {
                languageMap[language] = true
            }
        }

        Logger.i("init language state : $status")

        return status
    }

    fun initLanguage(src: Int, dst: Int, callback: IReplyCallback?) {

        initLanguage(getLanguage(src, dst), callback)
    }

    fun initLanguage(language: String, callback: IReplyCallback?) {

        val isInit: Boolean = languageMap[language] ?: false

        if (!isInit) {
            // The pair is initialised only after authorisation succeeds; a verification error code
            // is passed to the caller unchanged.
            checkAndGetAuthorized(object : IReplyCallback {
                override fun onReply(state: Int, describe: String?) {

                    if (state == 0) {
                        val status: Int = (translation?.init(language) ?: -1)
                        if (status == 0) {
                            languageMap[language] = true
                        } else {
                            Logger.i("init language $language failure, error code : $status")
                        }
                        callback?.onReply(status, "")
                    } else {
                        callback?.onReply(state, describe)
                    }
                }
            })
        } else {
            callback?.onReply(0, "")
        }
    }

    fun download(language: String) {
        // Runs in a scope tied to no lifecycle; success or failure is only logged, never reported
        // to callers.
        GlobalScope.launch {
            translation?.download(language, object : DownLoadListener {
                override fun success() {
                    Logger.i("download local $language success")
                }

                override fun failure(error: Int) {
                    Logger.i("download local $language failure, error : $error")
                }

            })
        }
    }

    fun isInitLanguage(src: Int, dst: Int): Boolean {

        return languageMap[getLanguage(src, dst)] ?: false
    }

    fun isInitLanguage(language: String): Boolean {

        return languageMap[language] ?: false
    }

    fun getLanguage(src: Int, dst: Int): String {
        // Example: ids 0 and 3 give "zh-cn_en"; an id other than 0, 3 or 18 leaves its side of the
        // key empty.
        return "${getLanguage(src)}_${getLanguage(dst)}"
    }

    fun release(language: String) {

        // Uses the field rather than the getter, so no translator is created just to release.
        mTranslation?.release(language)
        languageMap[language] = false
    }

    fun destroy() {


        // release marks each pair uninitialised, so the next use of it runs init again.
        val iterator = languageMap.iterator()

        while (iterator.hasNext()) {
            val entry = iterator.next()
            val language = entry.key

            if (!language.isNullOrEmpty()) {
                // Changing an existing key's value is not a structural change to the map, so the
                // iterator stays valid.
                release(language)
            }
        }
    }


    private fun getLanguage(langId: Int): String {

        var language = ""

        when (langId) {
            0 -> language = "zh-cn"

            3 -> language = "en"

            18 -> language = "ja"
        }
        return language
    }

    private fun checkAndGetAuthorized(callback: IReplyCallback) {
        if (!haveAuthorized) {
            // If init never stored a context, or it has been collected, the callback is never
            // invoked.
            contextRef?.get()?.let { context ->
                verification(context, object : IReplyCallback {
                    override fun onReply(state: Int, describe: String?) {
                        callback.onReply(state, describe)
                    }
                })
            }
        } else {
            callback.onReply(0, "")
        }
    }

    private fun verification(context: Context, callback: IReplyCallback?) {

        Logger.i("verification")
        // Outcomes map to states: 11001 on failure, 59005 when the returned expiry is empty or not
        // after now, and 0 otherwise.
        translation?.verification(context, getKey(context), object : VerificationListener {

            override fun fail(error: String?) {
                Logger.w("local verfication fail : $error")
                callback?.onReply(11001, error)
            }

            override fun success(time: String?) {
                val currentTime = currentTime
                // authorized only while the returned expiry time lies after now
                if (!time.isNullOrEmpty() && currentTime < time) {
                    haveAuthorized = true
                    callback?.onReply(0, "")
                } else {
                    callback?.onReply(59005, "authorization expires")
                }

                Logger.i("local verfication success : $time, current : $currentTime")
            }

        })
    }

    /**
     * Fixed-width, zero-padded fields make string order match time order, which the expiry check
     * relies on when both sides use this format.
     */
    internal val currentTime: String
        get() = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(Date())

    private fun getKey(context: Context): String {
        // When there is no config or no translate key, the fixed placeholder key is sent instead.
        val keyConfig = ConfigUtils.getKey(context, 14)
        keyConfig?.let {
            return keyConfig.translate?.key ?: "YOUR_YUNYI_KEY"
        }
        return "YOUR_YUNYI_KEY"
    }
}
