// Stand-in for the maker's byte helpers.
package com.fenrorex.universal.utils

object Utils {

    /** 16-bit samples to bytes, little-endian, as PCM players take them. */
    fun shortArrayToByteArray(shorts: ShortArray): ByteArray {
        val bytes = ByteArray(shorts.size * 2)
        shorts.forEachIndexed { i, s ->
            bytes[2 * i] = s.toByte()
            bytes[2 * i + 1] = (s.toInt() shr 8).toByte()
        }
        return bytes
    }
}
