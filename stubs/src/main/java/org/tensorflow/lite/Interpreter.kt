// Stand-in for the TFLite interpreter: no TFLite runtime that loads on a Linux JVM on both Arm and
// x86 is served, and the models are not had. It runs no graph, but computes its output from its
// input in the models' shapes, so that the synthesis chain works end to end:
// - text ids in (runForMultipleInputsOutputs): for each id, max(1, round(4 x speed ratio)) mel
//   frames of 80 floats derived from the id;
// - a mel [1, frames, 80] in (run): 256 samples a frame, a tone whose pitch follows the frame.
package org.tensorflow.lite

import java.io.File
import java.nio.ByteBuffer
import java.nio.FloatBuffer
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.roundToInt
import kotlin.math.sin

class Interpreter(modelFile: File, options: Options) {

    class Options {
        /**
         * The thread count is ignored here, unlike TFLite, which applies it.
         */
        fun setNumThreads(numThreads: Int): Options = this
    }

    private var closed = false
    private var cancelled = false

    init {
        require(modelFile.length() > 0) { "model file missing or empty: $modelFile" }
    }

    /**
     * Does nothing in this stub, unlike TFLite, which resizes that input tensor.
     */
    fun resizeInput(index: Int, shape: IntArray) {}

    fun allocateTensors() {}

    /** Vocoder: input the mel as a float ByteBuffer, output the audio into a FloatBuffer. */
    fun run(input: Any, output: Any) {
        check(!closed && !cancelled) { "interpreter closed or cancelled" }
        val mel = (input as ByteBuffer).duplicate().order(input.order()).apply { rewind() }.asFloatBuffer()
        val audio = output as FloatBuffer
        var phase = 0.0
        while (mel.remaining() >= MEL_BINS) {
            var level = 0f
            repeat(MEL_BINS) { level += abs(mel.get()) }
            val pitch = 120.0 + 400.0 * (level / MEL_BINS)
            repeat(HOP_SIZE) {
                phase += 2 * PI * pitch / SAMPLE_RATE
                audio.put(0.5f * sin(phase).toFloat())
            }
        }
    }

    /** Acoustic model: inputs ids [1][n], speaker, speed ratio, f0 ratio, energy ratio; output 0 the mel. */
    fun runForMultipleInputsOutputs(inputs: Array<Any>, outputs: Map<Int, Any>) {
        check(!closed && !cancelled) { "interpreter closed or cancelled" }
        @Suppress("UNCHECKED_CAST")
        val ids = (inputs[0] as Array<IntArray>)[0]
        val speedRatio = (inputs[2] as FloatArray)[0]
        val mel = outputs[0] as FloatBuffer
        val frames = max(1, (4 * speedRatio).roundToInt())
        for (id in ids) {
            repeat(frames) { frame ->
                repeat(MEL_BINS) { bin -> mel.put(0.5f + 0.5f * sin(0.37f * id + 0.11f * bin + 0.05f * frame)) }
            }
        }
    }

    fun setCancelled(cancelled: Boolean) {
        this.cancelled = cancelled
    }

    fun close() {
        closed = true
    }

    private companion object {
        const val MEL_BINS = 80
        const val HOP_SIZE = 256
        const val SAMPLE_RATE = 22050.0
    }
}
