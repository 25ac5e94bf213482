// Stand-in for the maker's model-file cipher. The device's key and cipher are not had here, so it
// decrypts nothing: the models on this machine are unencrypted placeholders, copied unchanged.
package com.fenrorex.universal.file

import java.io.File

object FileSecurity {

    /** Writes src to dst; false when src is missing or the copy fails. */
    fun decryptFile(key: String, src: String, dst: String): Boolean = try {
        File(src).copyTo(File(dst), overwrite = true)
        true
    } catch (e: Exception) {
        false
    }
}
