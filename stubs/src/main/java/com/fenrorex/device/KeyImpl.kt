// Stand-in for the maker's device key store. The device's model key is not had here, and none is
// made up: the key is empty, and the FileSecurity stand-in does not use it.
package com.fenrorex.device

object KeyImpl {

    fun getPaddleKey(): String = ""
}
