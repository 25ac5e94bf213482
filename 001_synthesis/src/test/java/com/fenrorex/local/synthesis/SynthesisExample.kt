/*
 * Runs one synthesis end to end and prints every callback it receives, so a person can follow the
 * event order and the audio sizes by eye. It asserts nothing.
 */
package com.fenrorex.local.synthesis

import com.fenrorex.universal.common.Constant
import com.fenrorex.universal.speech.ISynthesisCallback
import com.fenrorex.universal.speech.ITTSAudioCallback
import com.fenrorex.universal.speech.Language
import com.fenrorex.universal.speech.SynthesisData
import java.io.File
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/**
 * The host's part, run under Robolectric: writes placeholder models, starts the engines as the app
 * does and speaks a text. -Dtext, -Dlang (0, 3 or 19) and -Dspeed choose what is spoken.
 */
@RunWith(RobolectricTestRunner::class)
class SynthesisExample {

    @Test
    fun run() {
        // Without this, Robolectric's AudioTrack takes each chunk at once, and playback would end
        // long before it could on a device.
        playInRealTime()
        val context = RuntimeEnvironment.getApplication()
        val lang = System.getProperty("lang", "0").toInt()
        val text = System.getProperty("text", "你好，世界。")
        val speed = System.getProperty("speed", "1").toFloat()
        // Each placeholder model holds the 256 bytes 0 to 255. The list keeps the order speech,
        // then phoneme, which matches TTSConfig's arguments below.
        val models = listOf("speech", "phoneme").map { name ->
            File(context.filesDir, "$name.tflite").apply { writeBytes(ByteArray(256) { it.toByte() }) }.path
        }
        FenrorexTTSHelper.init(context, listOf(TTSConfig(lang, models[0], models[1])))

        // The latch is released by onFinished or onError, whichever comes first.
        val done = CountDownLatch(1)
        val callback = object : ISynthesisCallback, ITTSAudioCallback {
            override fun onStarted(session: Int) = println("onStarted $session")
            override fun onPCMAudio(audio: ByteArray) = println("onPCMAudio ${audio.size} bytes")
            override fun onTTSAudio(session: Int, audioType: Int, audioPath: String) =
                println("onTTSAudio $session, type $audioType, $audioPath")
            override fun onFinished() { println("onFinished"); done.countDown() }
            override fun onError(session: Int, code: Int) { println("onError $session, code $code"); done.countDown() }
            override fun onMP3Audio(audio: ByteArray) = println("onMP3Audio ${audio.size} bytes")
            override fun onPaused() = println("onPaused")
            override fun onResumed() = println("onResumed")
        }
        // The same object serves as both callbacks, so the audio-file event is printed together
        // with the others.
        FenrorexLocalSynthesis(context).callback(callback).ttsAudioCallback(callback)
            .startSynthesis(SynthesisData(1, text, Language(lang), speed))
        // The wait is capped at five minutes. On a timeout the file size is still printed.
        done.await(5, TimeUnit.MINUTES)
        // File.length gives 0 when synthesis wrote no audio file.
        println("audio file ${Constant.PATH_SYNTHESIS_AUDIO}: ${File(Constant.PATH_SYNTHESIS_AUDIO).length()} bytes")
    }
}
