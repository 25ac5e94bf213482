/*
 * Reports an outcome as a state code, with 0 meaning success, plus optional text.
 */
package com.fenrorex.local.yunyi

interface IReplyCallback {

    fun onReply(state: Int, describe: String?)

}
