package app.dalderen.media

import java.io.File
import java.io.RandomAccessFile
import java.nio.channels.FileChannel
import java.nio.file.StandardOpenOption

/** Whether a directory's entries (new, renamed, deleted files) are forced to storage. */
enum class GlimDirectoryDurability {
  NONE,
  FSYNC;

  fun sync(directory: File) {
    if (this == FSYNC) FileChannel.open(directory.toPath(), StandardOpenOption.READ).use { it.force(true) }
  }
}

/** Whether a file's contents are forced to storage. */
enum class GlimFileDurability {
  NONE,
  FSYNC;

  fun sync(file: File) {
    if (this == FSYNC) RandomAccessFile(file, "rw").use { it.fd.sync() }
  }
}
