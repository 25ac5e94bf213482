/*
 * Contract for turning text into an array of integer ids.
 */
package com.fenrorex.local.synthesis.utils

interface IProcessor {
    fun textToIds(text: String): IntArray
}
