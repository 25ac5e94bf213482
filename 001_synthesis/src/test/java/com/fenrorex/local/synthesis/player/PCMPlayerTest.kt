/*
 * Checks PCMPlayer at 22050 Hz through its callback events. One test shows that a player left idle
 * starts new audio promptly. The other shows that with AEC allowed and a recorder session set, two
 * sessions in a row share one AudioTrack. AECHelper is a global object, so tearDown restores its
 * fields after each test.
 */
package com.fenrorex.local.synthesis.player

import com.fenrorex.universal.echo.AECHelper
import com.fenrorex.universal.player.AudioData
import com.fenrorex.universal.player.IPlayerCallback
import java.util.Collections
import java.util.IdentityHashMap
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowAudioTrack

@RunWith(RobolectricTestRunner::class)
class PCMPlayerTest {

    private val events = LinkedBlockingQueue<String>()
    private val player = PCMPlayer(22050).apply {
        callback(object : IPlayerCallback {
            override fun onPlayerStarted(sessionId: Int) { events.add("started $sessionId") }
            override fun onPlayerFinished(sessionId: Int) { events.add("finished $sessionId") }
            override fun onPlayerFailure(sessionId: Int, error: Int) { events.add("failure $sessionId $error") }
        })
    }

    @After
    fun tearDown() {
        player.destroy()
        // Resetting both fields keeps the AEC settings of one test from reaching the next.
        AECHelper.allowAEC = false
        AECHelper.mSessionId = -1
    }

    @Test
    fun audioWrittenToAnIdlePlayerStartsWithoutWaitingOutTheTimeout() {
        player.startPlay()
        // 4410 bytes hold 2205 16-bit samples, which last 0.1 s at 22050 Hz.
        player.writeAudio(AudioData(1, ByteArray(4410)))
        // Drains events until "finished 1", or until 5 seconds pass with no event.
        while (events.poll(5, TimeUnit.SECONDS)?.let { it != "finished 1" } == true) {}
        // Leaves the player idle for a while before the second write.
        Thread.sleep(200)
        val written = System.nanoTime()
        player.writeAudio(AudioData(2, ByteArray(4410)))
        assertEquals("started 2", events.poll(5, TimeUnit.SECONDS))
        // The second session must report its start within 500 ms of being written.
        assertTrue(TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - written) < 500)
    }

    @Test
    fun aSessionIdWithoutEchoCancellationKeepsOneTrack() {
        AECHelper.allowAEC = true
        AECHelper.mSessionId = 5
        // An identity set counts distinct AudioTrack objects, not equal ones.
        val tracks = Collections.synchronizedSet(Collections.newSetFromMap(IdentityHashMap<Any, Boolean>()))
        ShadowAudioTrack.addAudioDataListener { track, _, _ -> tracks.add(track) }
        player.startPlay()
        player.writeAudio(AudioData(1, ByteArray(4410)))
        player.writeAudio(AudioData(2, ByteArray(4410)))
        while (events.poll(5, TimeUnit.SECONDS)?.let { it != "finished 2" } == true) {}
        // Both sessions went through the same single track.
        assertEquals(1, tracks.size)
    }
}
