// Stand-in for the vendor's offline translation SDK: a model download's listener.
package com.app.translation.mylibrary

interface DownLoadListener {

    fun success()

    fun failure(error: Int)
}
