// Stand-in for the vendor's offline translation SDK: the licence check's listener.
package com.app.translation.mylibrary

interface VerificationListener {

    /** The licence is valid until time ("yyyy-MM-dd HH:mm:ss"). */
    fun success(time: String?)

    fun fail(error: String?)
}
