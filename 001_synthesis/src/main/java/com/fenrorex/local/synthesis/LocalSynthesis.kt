/*
 * Turns text into speech on the device. A processor maps each text chunk to ids, FastSpeech2 turns
 * the ids into a mel output, and MBMelGan turns that into float audio. The audio is converted to
 * 16-bit PCM, appended to a file and queued on a PCM player. Construction decrypts both model
 * files once into an XOR-masked cache, unmasks them into temporary files for loading, and then
 * deletes those files. Work runs on a shared executor; the volatile interrupt flag and the
 * per-session Item map link the worker with stopSynthesis and with the player callbacks that
 * report to iCallback and aCallback.
 */
package com.fenrorex.local.synthesis

import android.content.Context
import android.os.Build
import android.os.SystemClock
import androidx.annotation.RequiresApi
import com.fenrorex.device.KeyImpl
import cn.hutool.core.io.FileUtil
import com.fenrorex.local.synthesis.module.FastSpeech2
import com.fenrorex.local.synthesis.module.MBMelGan
import com.fenrorex.local.synthesis.player.Item
import com.fenrorex.local.synthesis.player.PCMPlayer
import com.fenrorex.local.synthesis.utils.ENProcessor
import com.fenrorex.local.synthesis.utils.IProcessor
import com.fenrorex.local.synthesis.utils.KRProcessor
import com.fenrorex.local.synthesis.utils.ZHProcessor
import com.fenrorex.logger.Logger
import com.fenrorex.universal.common.Constant
import com.fenrorex.universal.file.FileSecurity
import com.fenrorex.universal.player.AudioData
import com.fenrorex.universal.player.IPlayer
import com.fenrorex.universal.player.IPlayerCallback
import com.fenrorex.universal.prefs.Preferences
import com.fenrorex.universal.speech.ISynthesisCallback
import com.fenrorex.universal.speech.ITTSAudioCallback
import com.fenrorex.universal.thread.ExecutorManager
import com.fenrorex.universal.utils.MD5
import com.fenrorex.universal.utils.SpeechUtils
import com.fenrorex.universal.utils.Utils
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ThreadPoolExecutor
import kotlin.experimental.xor

@RequiresApi(Build.VERSION_CODES.LOLLIPOP)
class LocalSynthesis (private val context: Context, private val config: TTSConfig) {
    /**
     * Character class of ASCII and full-width punctuation plus space, used to drop chunks that are
     * only a lone punctuation mark.
     */
    private val PUNC_REGEX = "[!:;,.?！……；：。， 、？]"
    private var fastSpeech2: FastSpeech2? = null
    private var mbMelGan: MBMelGan? = null
    private var processor: IProcessor? = null
    private var player: IPlayer? = null
    var iCallback: ISynthesisCallback? = null
    var aCallback: ITTSAudioCallback? = null
    private val saveAudioPath = Constant.PATH_SYNTHESIS_AUDIO
    /**
     * Set by stopSynthesis on the caller's thread and read by the worker between stages, so it is
     * volatile to be seen promptly.
     */
    @Volatile
    private var interrupt = false
    /**
     * Per-session playback state keyed by session id; the worker writes it and player callbacks
     * read it, possibly from another thread.
     */
    private val historys = ConcurrentHashMap<Int, Item>()

    /**
     * Returns null at once; the work is queued on the synthesis executor, and audio reaches the
     * caller through the player and callbacks, not through the return value.
     */
    fun synthesis(request: TTSRequest): FloatArray? {
        getThread().execute {
            Logger.i("start synthesis : ${request.text}")
            // Clears the audio file first because onSynthesis appends to it, so the file holds
            // only this request's chunks.
            try { delete(saveAudioPath) } catch (e: Exception) { e.printStackTrace() }
            interrupt = false
            // A fresh Item replaces any earlier one for the same session, which resets its
            // counters.
            historys[request.session] = Item()
            // Chunk length limit for splitSpeakText: 16 when langId is 0, otherwise 32.
            val limit = when (config.langId) {
                0 -> 16
                else -> 32
            }
            var list = SpeechUtils.splitSpeakText(request.text, limit)
            for (item in list) {
                if (interrupt) {
                    break
                }
                // matches needs the whole chunk to fit the one-character class, so "，" is skipped
                // while "a," is synthesized.
                if (item.length <= 2 && item.matches(PUNC_REGEX.toRegex())) {
                    continue
                }
                val time = SystemClock.uptimeMillis()
                // Each chunk is synthesized in turn with the same session and speed; only the text
                // is replaced.
                onSynthesis(request.copy(text = item))
                Logger.i("synthesis time : ${SystemClock.uptimeMillis() - time}, text : $item")
            }
            // The safe call covers the case where stopSynthesis or a failed chunk has already
            // removed the entry, and then nothing is marked.
            historys[request.session]?.isSynthesisEnd = true
        }
        return null
    }

    /**
     * Drops queued tasks that have not started, stops playback and forgets every session; a chunk
     * already running stops at its next interrupt check.
     */
    fun stopSynthesis() {
        Logger.d("stop local synthesis")
        interrupt = true
        getThread().queue.clear()
        player?.stopPlay()
        historys.clear()
    }

    /**
     * Stops work and playback before releasing both models and the player.
     */
    fun destroy() {
        Logger.d("destroy local synthesis")
        stopSynthesis()
        historys.clear()
        fastSpeech2?.destroy()
        mbMelGan?.destroy()
        player?.destroy()
    }

    /**
     * Runs after the property initializers above, so historys already exists when the player
     * callback is registered; the models load synchronously in the constructor.
     */
    init {
        getThread().queue.clear()
        checkAndInitSynthesis(config.speechModulePath, config.phonemeModulePath)
    }

    /**
     * Prepares the speech model first and the phoneme model only if the speech model succeeded.
     * Both temporary files are deleted at the end whatever the outcome, and on failure the cached
     * targets are deleted too, so the next construction decrypts them again.
     */
    private fun checkAndInitSynthesis(speechPath: String, phonemePath: String) {
        try  {
            val rootPath = "${context.cacheDir.absolutePath}/.,/"
            val direct = File(rootPath)
            if (!direct.exists()) {
                direct.mkdirs()
            }
            var isInitSpeechOk = false
            var isInitPhonemeOk = false
            var clock = SystemClock.uptimeMillis()
            val targetSpeechPath = "$rootPath/.speech_${config.langId}.dat"
            val speechTmpPath = "$rootPath/.speech_${config.langId}.dat_"
            val targetPhonemePath = "$rootPath/.phoneme_${config.langId}.dat"
            val phonemeTmpPath = "$rootPath/.phoneme_${config.langId}.dat_"
            var file = File(targetSpeechPath)
            // A digest of the source file is stored per langId; when it differs, the cached copy
            // is dropped and rebuilt.
            val speechmd5 = MD5.md5(File(speechPath))
            val opt_speech = Preferences.getValue(context, "opt_speech_${config.langId}", "")
            if (opt_speech != speechmd5) {
                if (file.exists()) {
                    file.delete()
                }
                Preferences.setValue(context, "opt_speech_${config.langId}", speechmd5)
            }
            if (!file.exists()) {
                // First run or changed source: decrypt into the temporary file, then write an
                // XOR-masked copy of it as the cache, leaving the temporary file plain for
                // loading.
                if (FileSecurity.decryptFile(KeyImpl.getPaddleKey(), speechPath, speechTmpPath)) {
                    isInitSpeechOk = fileCopy(speechTmpPath, targetSpeechPath)
                    if (!isInitSpeechOk) {
                        Logger.w("init speech model ${config.langId} fialure, inval speech model")
                    }
                } else {
                    Logger.w("init speech model ${config.langId} fialure, invalid model file")
                }
            } else {
                // Cache hit: XOR is its own inverse, so copying the masked cache back gives the
                // plain model in the temporary file.
                isInitSpeechOk = fileCopy(targetSpeechPath, speechTmpPath)
                if (!isInitSpeechOk) {
                    Logger.w("init speech model ${config.langId} fialure, invalid speech model")
                }
            }
            Logger.i("init synthesis speech init : $isInitSpeechOk")
            if (isInitSpeechOk) {
                file = File(targetPhonemePath)
                val phonememd5 = MD5.md5(File(phonemePath))
                val opt_phoneme = Preferences.getValue(context, "opt_phoneme_${config.langId}", "")
                if (opt_phoneme != phonememd5) {
                    if (file.exists()) {
                        file.delete()
                    }
                    Preferences.setValue(context, "opt_phoneme_${config.langId}", phonememd5)
                }
                if (!file.exists()) {
                    if (FileSecurity.decryptFile(KeyImpl.getPaddleKey(), phonemePath, phonemeTmpPath)) {
                        isInitPhonemeOk = fileCopy(phonemeTmpPath, targetPhonemePath)
                        if (!isInitPhonemeOk) {
                            Logger.w("init phoneme model ${config.langId} fialure, invalid phoneme model")
                        }
                    } else {
                        Logger.w("init phoneme model ${config.langId} fialure, invalid model file")
                    }
                } else {
                    isInitPhonemeOk = fileCopy(targetPhonemePath, phonemeTmpPath)
                    if (!isInitPhonemeOk) {
                        Logger.w("init phoneme model ${config.langId} fialure, invalid phoneme model")
                    }
                }
            }
            Logger.i("init synthesis phoneme init : $isInitPhonemeOk")
            // The models load from the plain temporary files, which are removed once initSynthesis
            // returns, leaving only the masked cache on disk.
            if (isInitPhonemeOk && isInitSpeechOk) {
                initSynthesis(speechTmpPath, phonemeTmpPath)
            } else {
                delete(targetSpeechPath)
                delete(targetPhonemePath)
            }
            delete(speechTmpPath)
            delete(phonemeTmpPath)
            Logger.d("init synthesis model : ${config.langId}, clock : ${SystemClock.uptimeMillis() - clock}")
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    private fun delete(filePath: String) {
        try {
            val file = File(filePath)
            if (file.exists()) {
                file.delete()
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    private fun initSynthesis(speechPath: String, phonemePath: String) {
        fastSpeech2 = FastSpeech2(config.langId, speechPath)
        mbMelGan = MBMelGan(phonemePath)
        // langIds 3, 0 and 19 each pick a processor and a PCMPlayer rate. Any other id leaves
        // processor and player null, so every chunk fails with error 1005.
        processor = when (config.langId) {
            3 -> {
                player = PCMPlayer(22050)
                ENProcessor()
            }
            0 -> {
                player = PCMPlayer(24000)
                ZHProcessor
            }
            19 -> {
                player = PCMPlayer(22050)
                KRProcessor
            }
            else -> {
                null
            }
        }
        player?.callback(object : IPlayerCallback {
            override fun onPlayerStarted(sessionId: Int) {
                val h = historys[sessionId]
                if (h != null) {
                    // Only the first chunk of a session to start playing reports onStarted; later
                    // chunks just raise playCount.
                    if (h.playCount == 0) {
                        iCallback?.onStarted(sessionId)
                    }
                    h.playCount = h.playCount + 1
                }
            }

            override fun onPlayerFinished(sessionId: Int) {
                val h = historys[sessionId]
                // Finish is reported once per session, when its Item reports isFinished, and the
                // entry is then removed so later callbacks find nothing.
                if (h != null && h.isFinished()) {
                    aCallback?.onTTSAudio(sessionId, 2, saveAudioPath)
                    iCallback?.onFinished()
                    historys.remove(sessionId)
                }
            }

            override fun onPlayerFailure(sessionId: Int, error: Int) {
                iCallback?.onError(sessionId, error)
            }
        })
        player?.startPlay()
    }

    private fun toByteArray(buffer: FloatArray) : ByteArray {
        val shorts = ShortArray(buffer.size)
        var index = 0
        buffer.forEach {
            // Scales a float sample to a short: 1.0 gives 32767/1.414, which truncates to 23172,
            // and -0.5 gives -11586.
            shorts[index++] = (it*Short.MAX_VALUE/1.414).toInt().toShort()
        }
        return Utils.shortArrayToByteArray(shorts)
    }

    /**
     * Clamps speed to [0.01, 2] and then inverts it as 2 - speed, clamped again: 1.0 gives 1.0,
     * 1.5 gives 0.5, 3 gives 0 and then 0.01, and -1 gives 1.99.
     */
    private fun toSpeed(speed: Float) : Float {
        var tmp = when {
            speed > 2 -> 2f
            speed < 0 -> 0.01f
            else -> speed
        }
        var value = 2 - tmp
        value = if (value <= 0) 0.01f else if (value >= 2) 2f else value
        return value
    }

    /**
     * Runs one chunk through the three stages, checking interrupt before each stage and after the
     * last one, so a stop discards work without playing it. A failed stage reports an error and
     * drops the session; later chunks still run but find no Item and are neither saved nor played.
     */
    private fun onSynthesis (request: TTSRequest) : FloatArray? {
        if (interrupt) {
            return null
        }
        val ids = processor?.textToIds(request.text)
        if (ids == null || ids.isEmpty()) {
            Logger.w("input ids is null")
            iCallback?.onError(request.session, 1005)
            historys.remove(request.session)
            return null
        }
        if (interrupt) {
            return null
        }
        val output = fastSpeech2?.getMelSpectrogram(ids, toSpeed(request.speed))
        if (output == null) {
            Logger.w("fast speech output is null")
            iCallback?.onError(request.session, 1008)
            historys.remove(request.session)
            return null
        }
        if (interrupt) {
            return null
        }
        val audio = mbMelGan?.getAudio(output)
        if (audio == null) {
            Logger.w("synthesis audio is null")
            iCallback?.onError(request.session, 1008)
            historys.remove(request.session)
            return audio
        }
        if (interrupt) {
            return null
        }
        // A missing Item means the session was stopped or failed, so the audio is returned without
        // being saved or played.
        val h = historys[request.session] ?: return audio
        val bytes = toByteArray(audio)
        // Appends this chunk's PCM bytes to the shared file; the append mode relies on synthesis
        // having cleared the file first.
        FileUtil.writeBytes(bytes, File(saveAudioPath), 0, bytes.size, true)
        player?.writeAudio(AudioData(request.session, bytes))
        h.audioCount++
        iCallback?.onPCMAudio(bytes)
        return audio
    }

    private fun getThread() : ThreadPoolExecutor {
        return ExecutorManager.build().synthesisThread
    }

    /**
     * One-byte mask equal to the package name length; a length above 127 wraps, so 130 becomes
     * -126.
     */
    private fun getKey(): Byte {
        return context.packageName.length.toByte()
    }

    private fun fileCopy(srcFile: String, dstFile: String) : Boolean = fileCopy(File(srcFile), File(dstFile))

    // Copies the file while XOR-ing every byte with a key derived from the package name
    private fun fileCopy(srcFile: File, dstFile: File) : Boolean {
        var state = false
        var input: InputStream? = null
        var output: OutputStream? = null
        try{
            val key = getKey()
            if(srcFile.exists()) {
                if (!dstFile.exists()) {
                    dstFile.createNewFile()
                }
                input = FileInputStream(srcFile)
                output = FileOutputStream(dstFile)
                val buffer = ByteArray(8 * 1024)
                val tmpbuf = ByteArray(8 * 1024)
                var length = 0
                // Reads up to 8 KiB at a time until read returns -1, and writes only the first
                // length masked bytes.
                while ((input.read(buffer)).also { length = it } > 0) {
                    var index = 0
                    for (b in buffer) {
                        tmpbuf[index++] = (b.xor(key))
                    }
                    output.write(tmpbuf, 0, length)
                }
                // True only when the source existed and every read and write finished without an
                // IOException; a missing source returns false and creates nothing.
                state = true
                output.flush()
            }
        } catch (e: IOException) {
            e.printStackTrace()
        } finally{
            try {
                input?.close()
            } catch (e: IOException) {
                e.printStackTrace()
            }
            try {
                output?.flush()
                output?.close()
            } catch (e: IOException) {
                e.printStackTrace()
            }
        }
        return state
    }

}
