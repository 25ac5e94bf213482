// Stand-in for the maker's acoustic echo cancellation helper: holds the AEC switch and the
// recorder's audio session, which players join when the device offers echo cancellation.
package com.fenrorex.universal.echo

import android.media.audiofx.AcousticEchoCanceler

object AECHelper {

    @Volatile
    var allowAEC = false

    /** The recorder's audio session, -1 until one is set. */
    @Volatile
    var mSessionId = -1

    fun isSupportAEC(): Boolean = AcousticEchoCanceler.isAvailable()
}
