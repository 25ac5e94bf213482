// Stand-in for the maker's thread pools: one shared single-thread executor for synthesis.
package com.fenrorex.universal.thread

import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit

object ExecutorManager {

    val synthesisThread = ThreadPoolExecutor(1, 1, 0L, TimeUnit.MILLISECONDS, LinkedBlockingQueue())

    fun build(): ExecutorManager = this
}
