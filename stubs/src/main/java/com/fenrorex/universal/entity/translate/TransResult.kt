// Stand-in for the maker's translation result entities.
package com.fenrorex.universal.entity.translate

class Result(val src: String, val dst: String)

class TransResult(
    val session: Int,
    val from: String,
    val to: String,
    val code: Int,
    val msg: String,
    val results: Array<Result>?
)
