/*
 * Holds the language id and source paths of both encrypted model files.
 */
package com.fenrorex.local.synthesis

data class TTSConfig (
    val langId: Int,
    val speechModulePath: String,
    val phonemeModulePath: String
)
