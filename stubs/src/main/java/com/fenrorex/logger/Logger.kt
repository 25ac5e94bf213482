// Stand-in for the maker's logging library: prints the level and the message to standard output.
package com.fenrorex.logger

object Logger {

    fun i(message: String) = println("I: $message")

    fun d(message: String) = println("D: $message")

    fun w(message: String) = println("W: $message")
}
