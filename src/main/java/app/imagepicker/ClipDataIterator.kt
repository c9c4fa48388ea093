/*
 * Iterates a ClipData or a ReadableMapBuffer with one position counter; a non-null clipData picks
 * the ClipData path in both hasNext and next.
 */
package app.imagepicker

import android.content.ClipData

import com.facebook.react.common.mapbuffer.ReadableMapBuffer

class ClipDataIterator : Iterator<Any> {
  private var position = 0
  private val size: Int
  private val clipData: ClipData?
  private val mapBuffer: ReadableMapBuffer?

  constructor(clipData: ClipData) {
    this.clipData = clipData
    mapBuffer = null
    size = clipData.itemCount
  }

  constructor(mapBuffer: ReadableMapBuffer) {
    clipData = null
    this.mapBuffer = mapBuffer
    // Stores X minus one, so hasNext uses <=: with X of 3, positions 0 to 2 are visited.
    size = mapBuffer.X - 1
  }

  override fun hasNext() = when {
    clipData != null -> position < size
    else -> position <= size
  }

  override fun next(): Any = when {
    clipData != null -> clipData.getItemAt(position++)
    else -> t5.d_2(mapBuffer!!, mapBuffer.f(position++))
  }
}
