// Stand-in for the maker's shared constants: a writable path for the synthesised audio.
package com.fenrorex.universal.common

import java.io.File

object Constant {

    val PATH_SYNTHESIS_AUDIO: String = File(System.getProperty("java.io.tmpdir"), "synthesis_audio.pcm").path
}
