/*
 * Runs a TensorFlow Lite model that turns a sequence of symbol ids into a mel spectrogram with 80
 * bins per frame. The interpreter is built once in init, and if loading fails it stays null, so
 * getMelSpectrogram returns null. Each call resizes input 0 to [1, ids.size] and runs the model.
 * It then copies whatever the model wrote into one shared 1024×1024-float buffer into a fresh [1,
 * frames, 80] TensorBuffer. Because every call reuses that buffer, calls must not overlap, and
 * destroy closes the interpreter.
 */
package com.fenrorex.local.synthesis.module

import com.fenrorex.logger.Logger
import java.io.File
import java.nio.FloatBuffer
import org.tensorflow.lite.DataType
import org.tensorflow.lite.Interpreter
import org.tensorflow.lite.support.tensorbuffer.TensorBuffer

/**
 * Description: FastSpeech2模型
 * 把文字的ids转换成mel spectrogram, 后续交给MBMelGan生成音频
 */
class FastSpeech2(private val langId: Int, modulePath: String) : AbstractModule {

    private var module: Interpreter? = null

    init {
        try {
            module = Interpreter(File(modulePath), getOption())
            Logger.d("local synthesis fastspeech2 $langId, successfully init")
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    private val outputBuffer = FloatBuffer.allocate(1024 * 1024)

    /**
     * ids of one speaker (0) at the speed ratio, pitch and energy unchanged; gives the [1, frames, 80]
     * mel, or null when the model is not loaded or fails.
     */
    fun getMelSpectrogram(ids: IntArray, speed: Float): TensorBuffer? {
        val module = module ?: return null
        return try {
            module.resizeInput(0, intArrayOf(1, ids.size))
            module.allocateTensors()
            outputBuffer.rewind()
            val inputs = arrayOf<Any>(arrayOf(ids), intArrayOf(0), floatArrayOf(speed), floatArrayOf(1f), floatArrayOf(1f))
            module.runForMultipleInputsOutputs(inputs, mapOf<Int, Any>(0 to outputBuffer))
            // After the run, the buffer's position equals the number of floats the model wrote.
            // For example, 400 frames leave it at 32000.
            val mel = FloatArray(outputBuffer.position())
            outputBuffer.rewind()
            outputBuffer.get(mel)
            // The frame count is the float count divided by 80, so 32000 floats give a [1, 400,
            // 80] tensor.
            val spectrogram = TensorBuffer.createFixedSize(intArrayOf(1, mel.size / MEL_SIZE, MEL_SIZE), DataType.FLOAT32)
            spectrogram.loadArray(mel)
            spectrogram
        } catch (e: Exception) {
            Logger.w("local synthesis fastspeech2 $langId failure : ${e.message}")
            null
        }
    }

    fun destroy() {
        module?.close()
    }

    private companion object {
        const val MEL_SIZE = 80
    }
}
