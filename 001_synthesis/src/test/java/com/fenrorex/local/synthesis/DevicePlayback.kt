package com.fenrorex.local.synthesis

import org.robolectric.shadows.ShadowAudioTrack

/**
 * A device's AudioTrack takes about as long to take a chunk as the chunk plays; Robolectric's takes
 * none. This makes each write last the chunk's playing time, as on a device.
 */
fun playInRealTime() {
    ShadowAudioTrack.addAudioDataListener { _, audio, format ->
        Thread.sleep(audio.size * 1000L / (2 * format.sampleRate))
    }
}
