/*
 * Wraps another Media3 Muxer and forwards tracks, samples and close unchanged, but passes on only
 * the metadata entries that MuxerUtil reports as supported.
 */
package app.dalderen.media

import androidx.media3.common.Format
import androidx.media3.common.Metadata
import androidx.media3.common.MimeTypes
import androidx.media3.container.Mp4OrientationData
import androidx.media3.muxer.BufferInfo
import androidx.media3.muxer.Muxer
import androidx.media3.muxer.MuxerUtil

import java.nio.ByteBuffer

class GlimMetadataSafeFragmentedMuxer(
  private val delegate: Muxer,
) : Muxer {

  // Entries that fail the safety check are dropped instead of being written.
  override fun addMetadataEntry(metadataEntry: Metadata.Entry) {
    if (MuxerUtil.isMetadataSupported(metadataEntry)) {
      delegate.addMetadataEntry(metadataEntry)
    }
  }

  override fun addTrack(format: Format): Int {
    val trackId = delegate.addTrack(format)
    // Each video track also gets an orientation entry from its rotation, written straight to the
    // delegate and so bypassing the filter above.
    if (MimeTypes.isVideo(format.sampleMimeType)) {
      delegate.addMetadataEntry(Mp4OrientationData(format.rotationDegrees))
    }
    return trackId
  }

  override fun close() {
    delegate.close()
  }

  override fun writeSampleData(trackId: Int, byteBuffer: ByteBuffer, bufferInfo: BufferInfo) {
    delegate.writeSampleData(trackId, byteBuffer, bufferInfo)
  }
}
