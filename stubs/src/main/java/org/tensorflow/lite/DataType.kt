// Stand-in for TFLite's tensor data types: only the one that the models use.
package org.tensorflow.lite

/**
 * Only FLOAT32 here, unlike TFLite, which defines more types.
 */
enum class DataType { FLOAT32 }
