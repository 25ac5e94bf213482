/*
 * Logs a label followed by every element of an int or float array, each followed by a space,
 * through Logger.i.
 */
package com.fenrorex.local.synthesis

import com.fenrorex.logger.Logger

object Util {

    fun print(text: String, buffer: IntArray?) {
        val tmp = StringBuilder()
        // A null or empty array logs only the label; label "x: " with intArrayOf(1, 2) logs "x: 1
        // 2 ".
        buffer?.let {
            if (it.isNotEmpty()) {
                for (item in it) {
                    tmp.append(item).append(" ")
                }
            }
        }
        Logger.i(text + tmp.toString())
    }

    fun print(text: String, buffer: FloatArray?) {
        val tmp = StringBuilder()
        buffer?.let {
            if (it.isNotEmpty()) {
                for (item in it) {
                    tmp.append(item).append(" ")
                }
            }
        }
        Logger.i(text + tmp.toString())
    }

}
