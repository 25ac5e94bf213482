/*
 * Checks that FloatPlayer at 22050 Hz reports the start and then the finish of a single chunk
 * written after startPlay.
 */
package com.fenrorex.local.synthesis.player

import com.fenrorex.universal.player.IPlayerCallback
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class FloatPlayerTest {

    @Test
    fun reportsStartAndFinishOfAudioWrittenAfterStartPlay() {
        val events = LinkedBlockingQueue<String>()
        val player = FloatPlayer(22050)
        player.callback(object : IPlayerCallback {
            override fun onPlayerStarted(sessionId: Int) { events.add("started $sessionId") }
            override fun onPlayerFinished(sessionId: Int) { events.add("finished $sessionId") }
            override fun onPlayerFailure(sessionId: Int, error: Int) { events.add("failure $sessionId $error") }
        })
        player.startPlay()
        // 2205 floats last 0.1 s at 22050 Hz. Each is (index mod 50)/50, a ramp from 0 to 0.98
        // that repeats every 50 samples.
        player.writeAudio(AudioData(4, audio = FloatArray(2205) { (it % 50) / 50f }))
        // poll returns null after 5 seconds with no event, and the equality check then fails.
        assertEquals("started 4", events.poll(5, TimeUnit.SECONDS))
        assertEquals("finished 4", events.poll(5, TimeUnit.SECONDS))
        player.destroy()
    }
}
