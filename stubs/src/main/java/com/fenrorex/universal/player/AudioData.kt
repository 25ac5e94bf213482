// Stand-in for the maker's player entity: one chunk of 16-bit PCM for a session.
package com.fenrorex.universal.player

class AudioData(val session: Int, val audio: ByteArray)
