/*
 * Carries a session id, the text to synthesize and a speed that defaults to 1.
 */
package com.fenrorex.local.synthesis

data class TTSRequest(
        val session: Int,
        val text: String,
        val speed: Float = 1f //语音速度
)
