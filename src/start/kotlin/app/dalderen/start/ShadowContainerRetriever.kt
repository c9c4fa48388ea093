/* Stand-in for the device's media retriever (its demuxers and video decoder), which Robolectric lacks: its
 * MediaMetadataRetriever knows no file. This shadow reads the facts from the file's own container with media3's
 * extractors (path, descriptor and content-URI sources): has video/audio, width, height, rotation, duration, mime.
 * No video decoder runs here, so a frame is a plain grey picture of the video's (rotated) size. What a test registers
 * with Robolectric's ShadowMediaMetadataRetriever still wins. Named in robolectric.properties. */
package app.dalderen.start

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import android.media.MediaMetadataRetriever
import android.net.Uri
import androidx.media3.common.C
import androidx.media3.common.DataReader
import androidx.media3.common.Format
import androidx.media3.common.MimeTypes
import androidx.media3.common.util.ParsableByteArray
import androidx.media3.extractor.DefaultExtractorInput
import androidx.media3.extractor.DefaultExtractorsFactory
import androidx.media3.extractor.Extractor
import androidx.media3.extractor.ExtractorOutput
import androidx.media3.extractor.PositionHolder
import androidx.media3.extractor.SeekMap
import androidx.media3.extractor.TrackOutput
import java.io.File
import java.io.FileDescriptor
import java.io.FileInputStream
import java.io.RandomAccessFile
import java.nio.ByteBuffer
import java.nio.channels.FileChannel
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowMediaMetadataRetriever

@Implements(MediaMetadataRetriever::class)
class ShadowContainerRetriever : ShadowMediaMetadataRetriever() {
  /**
   * Retriever key to its string value, replaced by each setDataSource; it stays empty when the
   * source can't be read, so lookups then give null.
   */
  private var facts = emptyMap<Int, String>()

  @Implementation
  override fun setDataSource(path: String) {
    super.setDataSource(path)
    // Both a plain path and a file: URI resolve through the URI's path part; a source whose path
    // is no existing file leaves the facts empty.
    facts = File(Uri.parse(path).path ?: path).takeIf(File::isFile)?.let { RandomAccessFile(it, "r").use { file -> read(file.channel, 0) } }.orEmpty()
  }

  @Implementation
  override fun setDataSource(context: Context, uri: Uri) {
    super.setDataSource(context, uri)
    // Any failure to open the URI or read it, including a null descriptor, gives empty facts; use
    // closes the descriptor afterwards.
    facts = runCatching { context.contentResolver.openFileDescriptor(uri, "r")!!.use { read(FileInputStream(it.fileDescriptor).channel, 0) } }
        .getOrDefault(emptyMap())
  }

  @Implementation
  override fun setDataSource(descriptor: FileDescriptor, offset: Long, length: Long) {
    // Reading starts at offset, so media embedded in a larger file is read from its own first byte
    // through to the end of the file.
    super.setDataSource(descriptor, offset, length)
    // The caller keeps the descriptor open: the channel reads at positions and is not closed here.
    facts = read(FileInputStream(descriptor).channel, offset)
  }

  /**
   * Values registered with the superclass take precedence; the container's facts only fill keys it
   * has no answer for.
   */
  @Implementation
  override fun extractMetadata(keyCode: Int): String? = super.extractMetadata(keyCode) ?: facts[keyCode]

  /**
   * Int.MAX_VALUE bounds make the scale in frame clamp to 1, so the full-size frame is returned.
   */
  @Implementation
  override fun getFrameAtTime(timeUs: Long, option: Int): Bitmap? = super.getFrameAtTime(timeUs, option) ?: frame(Int.MAX_VALUE, Int.MAX_VALUE)

  @Implementation
  override fun getScaledFrameAtTime(timeUs: Long, option: Int, width: Int, height: Int): Bitmap? =
      super.getScaledFrameAtTime(timeUs, option, width, height) ?: frame(width, height)

  /** A plain frame of the video's size as shown (rotation applied), fitted into width x height. */
  private fun frame(width: Int, height: Int): Bitmap? {
    if (facts[MediaMetadataRetriever.METADATA_KEY_HAS_VIDEO] != "yes") return null
    // A rotation of 90 or 270 swaps the sides: a 1920x1080 video rotated 90 gives a frame 1080
    // wide and 1920 high.
    val turned = (facts[MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION]?.toInt() ?: 0) % 180 != 0
    // read puts width and height whenever it reports a video, so getValue finds both once
    // HAS_VIDEO is "yes".
    val w = facts.getValue(if (turned) MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT else MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH).toInt()
    val h = facts.getValue(if (turned) MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH else MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT).toInt()
    // The scale never exceeds 1, so frames are only shrunk: 1080x1920 fitted into 540x540 gives
    // min(1, 0.5, 0.28125), which yields 303x540.
    val scale = minOf(1.0, width.toDouble() / w, height.toDouble() / h)
    // Keeps each side at least 1 pixel when scaling rounds it down to 0.
    return Bitmap.createBitmap(maxOf(1, (w * scale).toInt()), maxOf(1, (h * scale).toInt()), Bitmap.Config.ARGB_8888).apply { eraseColor(Color.GRAY) }
  }

  /** The container's facts as the retriever's keys; none for a file no extractor reads. */
  private fun read(channel: FileChannel, start: Long): Map<Int, String> = runCatching {
    // The extractor's input length is end minus start, so it sees only the bytes from start
    // onward.
    val end = channel.size()
    var at = start
    // Positional reads at the absolute position at leave the channel's own position untouched; at
    // advances by the count read, and -1 becomes end of input.
    val reader = DataReader { buffer, offset, length ->
      val read = channel.read(ByteBuffer.wrap(buffer, offset, length), at)
      if (read < 0) C.RESULT_END_OF_INPUT else read.also { at += it }
    }
    // Positions are relative to start; each sniff and each seek get a fresh input here, because
    // the previous one has already consumed bytes.
    fun input(position: Long) = DefaultExtractorInput(reader, position, end - start).also { at = start + position }
    // Takes the first extractor whose sniff accepts the data; if none does, first throws and
    // runCatching turns that into an empty map.
    val extractor = DefaultExtractorsFactory().createExtractors().first { runCatching { it.sniff(input(0)) }.getOrDefault(false) }
    val formats = ArrayList<Format>()
    var index: SeekMap? = null
    var tracksEnded = false
    extractor.init(object : ExtractorOutput {
      override fun track(id: Int, type: Int): TrackOutput = object : TrackOutput {
        override fun format(format: Format) {
          formats += format
        }

        // Sample bytes are read and discarded: only the formats, the track end and the seek map
        // are needed.
        override fun sampleData(input: DataReader, length: Int, allowEndOfInput: Boolean, sampleDataPart: Int): Int =
            input.read(ByteArray(length), 0, length)

        override fun sampleData(data: ParsableByteArray, length: Int, sampleDataPart: Int) = data.skipBytes(length)

        override fun sampleMetadata(timeUs: Long, flags: Int, size: Int, offset: Int, cryptoData: TrackOutput.CryptoData?) = Unit
      }

      override fun endTracks() {
        tracksEnded = true
      }

      override fun seekMap(seekMap: SeekMap) {
        index = seekMap
      }
    })
    var input = input(0)
    val position = PositionHolder()
    // Stops as soon as the tracks are declared, a seek map exists and a format has arrived, or
    // when the input ends.
    while (!(tracksEnded && index != null && formats.isNotEmpty())) {
      when (extractor.read(input, position)) {
        Extractor.RESULT_END_OF_INPUT -> break
        // The extractor asks for bytes elsewhere; reading continues from the position it left in
        // the holder.
        Extractor.RESULT_SEEK -> input = input(position.position)
      }
    }
    extractor.release()
    val video = formats.firstOrNull { MimeTypes.isVideo(it.sampleMimeType) }
    val audio = formats.firstOrNull { MimeTypes.isAudio(it.sampleMimeType) }
    buildMap {
      put(MediaMetadataRetriever.METADATA_KEY_HAS_VIDEO, if (video != null) "yes" else "no")
      put(MediaMetadataRetriever.METADATA_KEY_HAS_AUDIO, if (audio != null) "yes" else "no")
      (video ?: audio)?.containerMimeType?.let { put(MediaMetadataRetriever.METADATA_KEY_MIMETYPE, it) }
      // Microseconds become milliseconds: 5,500,000 µs is stored as "5500"; an unknown duration is
      // left out.
      index?.durationUs?.takeIf { it != C.TIME_UNSET }?.let { put(MediaMetadataRetriever.METADATA_KEY_DURATION, (it / 1000).toString()) }
      if (video != null) {
        put(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, video.width.toString())
        put(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, video.height.toString())
        put(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION, video.rotationDegrees.toString())
      }
    }
  }.getOrDefault(emptyMap())
}
