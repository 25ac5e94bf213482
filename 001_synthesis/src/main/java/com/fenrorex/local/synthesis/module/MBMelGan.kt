/*
 * Runs a TensorFlow Lite model that turns an input tensor into float audio samples. The
 * interpreter is loaded once in init. getAudio reshapes the model for each input, runs it into a
 * shared output buffer and copies out the written part. cancel asks a running call to stop, and
 * destroy closes the interpreter.
 */
package com.fenrorex.local.synthesis.module

import com.fenrorex.logger.Logger
import java.io.File
import java.nio.FloatBuffer
import org.tensorflow.lite.Interpreter
import org.tensorflow.lite.support.tensorbuffer.TensorBuffer

/**
 * Description: MultiBand-MelGan模型
 * 输出来的数据是float形式的音频, 后续需要通过声卡进行播放, 亦或者是转换成Short形式
 */
class MBMelGan(modulePath: String) : AbstractModule {

    private var module: Interpreter? = null

    /**
     * On failure the error is only printed and module stays null, so getAudio gives null.
     */
    init {
        try {
            module = Interpreter(File(modulePath), getOption())
            Logger.d("local synthesis mbmelgan, successfully init")
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    private val outputBuffer = FloatBuffer.allocate(1024 * 1024)

    fun getAudio(input: TensorBuffer): FloatArray? {
        val module = module ?: return null
        // Input lengths vary, so the shape is reset and the tensors are reallocated before every
        // run.
        module.resizeInput(0, input.shape)
        module.allocateTensors()
        outputBuffer.rewind()
        module.run(input.buffer, outputBuffer)
        // The buffer's position after run gives the number of floats written, so the array holds
        // only real output.
        val audioArray = FloatArray(outputBuffer.position())
        outputBuffer.rewind()
        outputBuffer.get(audioArray)
        return audioArray
    }

    fun cancel() {
        module?.setCancelled(true)
    }

    fun destroy() {
        module?.close()
    }
}
