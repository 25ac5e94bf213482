// Stand-in for the maker's synthesis request entity.
package com.fenrorex.universal.speech

class Language(val id: Int)

class SynthesisData(
    val sessionId: Int,
    val text: String,
    val language: Language,
    val playSpeed: Float
)
