// Stand-in for the maker's digest helper.
package com.fenrorex.universal.utils

import java.io.File
import java.security.MessageDigest

object MD5 {

    /** The file's MD5 digest in lower-case hex. */
    fun md5(file: File): String =
        MessageDigest.getInstance("MD5").digest(file.readBytes()).joinToString("") { "%02x".format(it) }
}
