// Stand-in for the TFLite support library's TensorBuffer: a fixed-size float tensor over a
// native-order byte buffer.
package org.tensorflow.lite.support.tensorbuffer

import java.nio.ByteBuffer
import java.nio.ByteOrder
import org.tensorflow.lite.DataType

class TensorBuffer private constructor(val shape: IntArray) {

    val buffer: ByteBuffer = ByteBuffer.allocateDirect(4 * shape.fold(1) { size, dim -> size * dim })
        .order(ByteOrder.nativeOrder())

    /**
     * Unlike TFLite, an array shorter than the shape is not rejected.
     */
    fun loadArray(src: FloatArray) {
        buffer.rewind()
        buffer.asFloatBuffer().put(src)
    }

    companion object {
        fun createFixedSize(shape: IntArray, dataType: DataType): TensorBuffer = TensorBuffer(shape)
    }
}
