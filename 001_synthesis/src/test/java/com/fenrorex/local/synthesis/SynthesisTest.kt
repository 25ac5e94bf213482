/*
 * Tests the local synthesis from start to finish under Robolectric, with placeholder model files
 * written into filesDir. Each test inits FenrorexTTSHelper for one language and starts a
 * FenrorexLocalSynthesis with a Recorder as both callbacks. It then waits on the Recorder's latch,
 * which opens on finish or on error. Between them, the tests check the event order and that the
 * PCM sent to the callback matches the saved file. They also cover error codes 1005 and 1008, the
 * effect of speed, the cached model copies, and stopping and destroying.
 */
package com.fenrorex.local.synthesis

import com.fenrorex.universal.common.Constant
import com.fenrorex.universal.speech.ISynthesisCallback
import com.fenrorex.universal.speech.ITTSAudioCallback
import com.fenrorex.universal.speech.Language
import com.fenrorex.universal.speech.SynthesisData
import java.io.ByteArrayOutputStream
import java.io.File
import java.util.Collections
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class SynthesisTest {

    private val context = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() = playInRealTime()

    /**
     * Callbacks arrive on another thread, so events is a synchronized list and PCM writes lock on
     * pcm.
     */
    class Recorder : ISynthesisCallback, ITTSAudioCallback {
        val events: MutableList<String> = Collections.synchronizedList(mutableListOf())
        val pcm = ByteArrayOutputStream()
        val done = CountDownLatch(1)

        override fun onStarted(session: Int) { events.add("started $session") }
        override fun onPCMAudio(audio: ByteArray) = synchronized(pcm) { pcm.write(audio) }
        override fun onTTSAudio(session: Int, audioType: Int, audioPath: String) { events.add("audio $session $audioType $audioPath") }
        override fun onFinished() { events.add("finished"); done.countDown() }
        override fun onError(session: Int, code: Int) { events.add("error $session $code"); done.countDown() }
        override fun onMP3Audio(audio: ByteArray) {}
        override fun onPaused() {}
        override fun onResumed() {}
    }

    /**
     * Writes size bytes counting up from 0. Two models of different sizes therefore always differ
     * in content.
     */
    private fun model(name: String, size: Int = 64) =
        File(context.filesDir, name).apply { writeBytes(ByteArray(size) { it.toByte() }) }.path

    /**
     * Only the speech model's path can be replaced. The phoneme model is always a fresh
     * placeholder.
     */
    private fun init(langId: Int, speechPath: String = model("speech_$langId.tflite")) =
        FenrorexTTSHelper.init(context, listOf(TTSConfig(langId, speechPath, model("phoneme_$langId.tflite"))))

    private fun start(langId: Int, text: String, session: Int, speed: Float = 1f): Recorder {
        val recorder = Recorder()
        FenrorexLocalSynthesis(context).callback(recorder).ttsAudioCallback(recorder)
            .startSynthesis(SynthesisData(session, text, Language(langId), speed))
        return recorder
    }

    /**
     * Fails the test if neither finish nor error arrives within 60 seconds.
     */
    private fun speak(langId: Int, text: String, session: Int, speed: Float = 1f) =
        start(langId, text, session, speed).apply { assertTrue(done.await(60, TimeUnit.SECONDS)) }

    @Test
    fun speaksChineseEnglishAndKoreanEndToEnd() {
        val texts = mapOf(
            0 to "今天天气很好，我们一起去公园散步吧。明天见！",
            3 to "Hello world. This is a short test of speech.",
            19 to "안녕하세요. 만나서 반갑습니다. 오늘 날씨가 좋네요. 감사합니다.")
        for ((langId, text) in texts) {
            init(langId)
            val recorder = speak(langId, text, session = 10 + langId)
            val path = Constant.PATH_SYNTHESIS_AUDIO
            // A successful session gives exactly these three events: started, one audio event of
            // type 2 with the file path, and finished.
            assertEquals(listOf("started ${10 + langId}", "audio ${10 + langId} 2 $path", "finished"), recorder.events)
            assertTrue(recorder.pcm.size() > 0)
            // The PCM delivered through onPCMAudio must equal the saved file byte for byte.
            assertArrayEquals(recorder.pcm.toByteArray(), File(path).readBytes())
        }
    }

    @Test
    fun textWithNoKnownSymbolAndAMissingModelGiveError1005() {
        init(3)
        // Under English, every character of "你好" is left out, so the text gives no ids and fails
        // with 1005.
        assertEquals(listOf("error 5 1005"), speak(3, "你好", session = 5).events)
        init(19, speechPath = File(context.filesDir, "missing.tflite").path)
        // A speech model path that does not exist gives the same code, 1005.
        assertEquals(listOf("error 6 1005"), speak(19, "가", session = 6).events)
    }

    @Test
    fun aHigherSpeedGivesShorterAudio() {
        init(3)
        val normal = speak(3, "Hello world.", session = 1).pcm.size()
        val fast = speak(3, "Hello world.", session = 2, speed = 1.5f).pcm.size()
        // Compares byte counts of the PCM for the same text at speeds 1 and 1.5.
        assertTrue("$fast < $normal", fast < normal)
    }

    @Test
    fun startUpKeepsOnlyXoredCopiesKeyedByTheModelsDigest() {
        init(3)
        val cache = File(context.cacheDir, ".,")
        // Each model is cached as "." plus its file name without the extension, plus ".dat".
        assertEquals(setOf(".speech_3.dat", ".phoneme_3.dat"), cache.list()!!.toSet())
        val plain = File(context.filesDir, "speech_3.tflite").readBytes()
        val cached = File(cache, ".speech_3.dat").readBytes()
        assertEquals(plain.size, cached.size)
        // The copy has the same length as the model but different bytes, so it is not a plain
        // copy.
        assertFalse(plain.contentEquals(cached))

        // A replaced model has another digest, so its cached copy is made anew.
        init(3, speechPath = model("speech_3.tflite", size = 128))
        // The copy now follows the 128-byte model. The next line checks that no stale entry is
        // left beside it.
        assertEquals(128, File(cache, ".speech_3.dat").length())
        assertEquals(setOf(".speech_3.dat", ".phoneme_3.dat"), cache.list()!!.toSet())
    }

    @Test
    fun stopCutsTheSessionOffAndDestroyReleasesTheModels() {
        init(3)
        val recorder = start(3, "Hello world. This is a short test of speech.", session = 7)
        val synthesis = FenrorexLocalSynthesis(context)
        // Waits up to about 10 seconds for the first event, so the stop lands mid-session.
        repeat(1000) { if (recorder.events.isEmpty()) Thread.sleep(10) }
        // A separate instance stops session 7. The assertions below expect the stop to act on it
        // anyway.
        synthesis.stopSynthesis()
        // Unstopped, the second chunk would finish the session within about two seconds.
        assertFalse(recorder.done.await(3, TimeUnit.SECONDS))
        assertEquals(listOf("started 7"), recorder.events)

        synthesis.destroy()
        // After destroy, a new request fails with 1008 instead of speaking.
        assertEquals(listOf("error 8 1008"), speak(3, "Hello.", session = 8).events)
    }
}
