/*
 * Gives every model a default TensorFlow Lite interpreter configuration that runs on four threads.
 */
package com.fenrorex.local.synthesis.module

import org.tensorflow.lite.Interpreter

/**
 * Description: 模型抽象类
 */
interface AbstractModule {

    /**
     * return 需要运行的model配置.
     */
    fun getOption(): Interpreter.Options {
        val option = Interpreter.Options()
        option.setNumThreads(4)
        return option
    }
}
