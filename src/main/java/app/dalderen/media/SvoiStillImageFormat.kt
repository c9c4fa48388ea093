/*
 * Checks that a file matches its declared image MIME type and is a still image, reading only
 * container headers through a RandomAccessFile. verify picks a walker by MIME type, and each
 * walker steps through PNG chunks, RIFF/WebP chunks or ISO-BMFF boxes using the asciiAt and u32At
 * readers. Those readers seek before every read, so they may be called in any order. Malformed,
 * oversized or unsupported input raises IllegalArgumentException, and any animation marker raises
 * SvoiAnimatedImageException. The active callback runs before each chunk or box, and once more
 * after the file closes on success.
 */
package app.dalderen.media

import java.io.File
import java.io.RandomAccessFile

object SvoiStillImageFormat {
  /**
   * Accepts sizes from 1 to 20971520 bytes (20 MiB). The use block closes the file before the
   * final active call, and that call is skipped whenever a check throws.
   */
  fun verify(file: File, mime: String, active: () -> Unit) {
    RandomAccessFile(file, "r").use { input ->
      val size = input.length()
      if (size <= 0 || size >= 20971521L) throw IllegalArgumentException("Сжатие этого файла недоступно на этом устройстве. Файл не отправлен.")
      when (mime) {
        "image/png" -> verifyPng(input, size, active)
        "image/jpeg" -> if (input.asciiAt(size, 0, 2) != "\u00ff\u00d8") throw IllegalArgumentException("Сжатие этого файла недоступно на этом устройстве. Файл не отправлен.")
        "image/gif" -> {
          val header = input.asciiAt(size, 0, 6)
          if (size < 10 || header !in setOf("GIF87a", "GIF89a")) throw IllegalArgumentException("Сжатие этого файла недоступно на этом устройстве. Файл не отправлен.")
          // A GIF whose header passes is always reported as animated, and its frames are not
          // inspected.
          throw SvoiAnimatedImageException()
        }
        "image/webp" -> verifyWebp(input, size, active)
        "image/heic", "image/heif" -> verifyHeif(input, size, active)
        else -> throw IllegalArgumentException("Сжатие этого файла недоступно на этом устройстве. Файл не отправлен.")
      }
    }
    active()
  }

  private fun verifyPng(input: RandomAccessFile, size: Long, active: () -> Unit) {
    if (size < 24 || input.asciiAt(size, 0, 8) != "\u0089PNG\r\n\u001a\n") throw IllegalArgumentException("Сжатие этого файла недоступно на этом устройстве. Файл не отправлен.")
    // Chunks start right after the 8-byte signature
    var offset = 8L
    var chunks = 0
    while (offset < size) {
      active(); chunks++
      if (chunks > 65536 || size - offset < 12) throw IllegalArgumentException("Сжатие этого файла недоступно на этом устройстве. Файл не отправлен.")
      // Each chunk is a 4-byte big-endian length, a 4-byte type, the data and a 4-byte CRC, hence
      // the 12-byte overhead.
      val length = input.u32At(offset)
      // This bound keeps offset at or below size, so the loop ends exactly at the end of the file.
      // For example, a 13-byte IHDR at offset 8 moves offset to 8 + 13 + 12 = 33.
      if (length > size - offset - 12) throw IllegalArgumentException("Сжатие этого файла недоступно на этом устройстве. Файл не отправлен.")
      // acTL is the APNG animation control chunk.
      if (input.asciiAt(size, offset + 4, 4) == "acTL") throw SvoiAnimatedImageException()
      offset += length + 12
    }
  }

  private fun verifyWebp(input: RandomAccessFile, size: Long, active: () -> Unit) {
    // The RIFF size field at offset 4 is little-endian and counts every byte after the first 8, so
    // it must equal size minus 8. The size < 12 test short-circuits before that field is read.
    if (size < 12 || input.asciiAt(size, 0, 4) != "RIFF" || input.asciiAt(size, 8, 4) != "WEBP" || input.u32At(4L, reverse = true) + 8 != size) {
      throw IllegalArgumentException("Сжатие этого файла недоступно на этом устройстве. Файл не отправлен.")
    }
    var offset = 12L
    var chunks = 0
    while (offset < size) {
      active(); chunks++
      if (chunks > 65536 || size - offset < 8) throw IllegalArgumentException("Сжатие этого файла недоступно на этом устройстве. Файл не отправлен.")
      // Each WebP chunk header is a 4-byte tag followed by a 4-byte little-endian payload length.
      val length = input.u32At(offset + 4, reverse = true)
      val tag = input.asciiAt(size, offset, 4)
      if (length > size - offset - 8) throw IllegalArgumentException("Сжатие этого файла недоступно на этом устройстве. Файл не отправлен.")
      if (tag == "ANIM" || tag == "ANMF") throw SvoiAnimatedImageException()
      if (tag == "VP8X") {
        if (length < 1) throw IllegalArgumentException("Сжатие этого файла недоступно на этом устройстве. Файл не отправлен.")
        input.seek(offset + 8)
        // Bit 1 of the VP8X flags byte is the animation flag.
        if ((input.readUnsignedByte() and 0b10) != 0) throw SvoiAnimatedImageException()
      }
      // Chunk payloads are padded to an even length
      offset += 8 + length + (length % 2)
    }
  }

  private fun verifyHeif(input: RandomAccessFile, size: Long, active: () -> Unit) {
    val animatedBrands = setOf("msf1", "hevc", "hevx", "hevm", "hevs", "avif", "avis", "avcs", "avio", "heim", "heis")
    var offset = 0L
    var boxes = 0
    var typeAccepted = false
    var metaSeen = false
    var mdatSeen = false
    while (offset < size) {
      active(); boxes++
      if (boxes > 4096 || size - offset < 8) throw IllegalArgumentException("Сжатие этого файла недоступно на этом устройстве. Файл не отправлен.")
      // A box header is a 32-bit big-endian size and a 4-byte type. Size 1 means a 64-bit size
      // follows, and size 0 means the box runs to the end of the file.
      var length = input.u32At(offset)
      val tag = input.asciiAt(size, offset + 4, 4)
      val header = if (length == 1L) {
        // 64-bit box size: only values whose upper half is zero are accepted
        if (size - offset < 16 || input.u32At(offset + 8) != 0L) throw IllegalArgumentException("Сжатие этого файла недоступно на этом устройстве. Файл не отправлен.")
        length = input.u32At(offset + 12)
        16L
      } else {
        if (length == 0L) length = size - offset
        8L
      }
      // Every accepted length is at least 8, so offset always advances and the loop cannot stall.
      if (length < header || length > size - offset) throw IllegalArgumentException("Сжатие этого файла недоступно на этом устройстве. Файл не отправлен.")
      if (!typeAccepted) {
        if (offset != 0L || tag != "ftyp") throw IllegalArgumentException("Сжатие этого файла недоступно на этом устройстве. Файл не отправлен.")
        // The ftyp body holds a major brand, a 4-byte minor version and whole 4-byte compatible
        // brands, capped at 4096 bytes for the whole box.
        if (length < header + 8 || length > 4096 || (length - header - 8) % 4 != 0L) throw IllegalArgumentException("Сжатие этого файла недоступно на этом устройстве. Файл не отправлен.")
        val major = input.asciiAt(size, offset + header, 4)
        if (major in animatedBrands) throw SvoiAnimatedImageException()
        if (major !in setOf("heic", "heix", "mif1")) throw IllegalArgumentException("Сжатие этого файла недоступно на этом устройстве. Файл не отправлен.")
        // For example, a 24-byte ftyp with an 8-byte header has its major brand at 8 and its minor
        // version at 12, and compatible brands are read at 16 and 20.
        for (position in offset + header + 8 until offset + length step 4) {
          if (input.asciiAt(size, position, 4) in animatedBrands) throw SvoiAnimatedImageException()
        }
        typeAccepted = true
      } else {
        // Tags not listed are skipped without checks. meta must appear only once and leave room
        // for its 4-byte version and flags, and mdat must carry data.
        when (tag) {
          "ftyp", "moof", "moov" -> throw IllegalArgumentException("Сжатие этого файла недоступно на этом устройстве. Файл не отправлен.")
          "meta" -> if (metaSeen || length < header + 4) throw IllegalArgumentException("Сжатие этого файла недоступно на этом устройстве. Файл не отправлен.") else metaSeen = true
          "mdat" -> if (length <= header) throw IllegalArgumentException("Сжатие этого файла недоступно на этом устройстве. Файл не отправлен.") else mdatSeen = true
        }
      }
      offset += length
    }
    // A file with only an ftyp box, or one lacking meta or mdat, is rejected.
    if (!typeAccepted || !metaSeen || !mdatSeen) throw IllegalArgumentException("Сжатие этого файла недоступно на этом устройстве. Файл не отправлен.")
  }

  /**
   * Rejects any range outside 0..size before reading. ISO-8859-1 maps each byte to one char, so
   * signatures such as the PNG one compare byte for byte.
   */
  private fun RandomAccessFile.asciiAt(size: Long, offset: Long, length: Int) =
    String(ByteArray(length.also { if (offset < 0 || offset + it > size) throw IllegalArgumentException("Сжатие этого файла недоступно на этом устройстве. Файл не отправлен.") }).also { seek(offset); readFully(it) }, Charsets.ISO_8859_1)

  /**
   * Reads a big-endian int, or a little-endian one when reverse is set, as an unsigned value in a
   * Long. Callers check the bounds before calling.
   */
  private fun RandomAccessFile.u32At(offset: Long, reverse: Boolean = false) =
    run { seek(offset); (if (reverse) Integer.reverseBytes(readInt()) else readInt()).toLong() and 0xffff_ffffL }
}
