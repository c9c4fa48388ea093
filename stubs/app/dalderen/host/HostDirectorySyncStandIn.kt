/* Stand-in for the device's open(2)/fsync(2)/close(2) of a directory behind android.system.Os, which Robolectric
 * can't do (open of a directory fails with EIO): a directory opened read-only gets a descriptor whose fsync forces
 * the directory's entries to this machine's storage; every other call goes to the Os beneath. */
package app.dalderen.host

import android.system.OsConstants
import java.io.File
import java.io.FileDescriptor
import java.nio.channels.FileChannel
import java.nio.file.StandardOpenOption
import java.util.Collections
import java.util.WeakHashMap
import libcore.io.ForwardingOs
import libcore.io.Libcore

object HostDirectorySyncStandIn {
  /** Puts the directory calls under android.system.Os; once per process is enough. */
  @JvmStatic
  fun install() {
    val current = Libcore.getOs()
    if (current !is DirectoryOs) Libcore.compareAndSetOs(current, DirectoryOs(current))
  }

  private class DirectoryOs(os: libcore.io.Os) : ForwardingOs(os) {
    private val directories = Collections.synchronizedMap(WeakHashMap<FileDescriptor, File>())

    override fun open(path: String, flags: Int, mode: Int): FileDescriptor {
      val file = File(path)
      if (!file.isDirectory || flags and OsConstants.O_ACCMODE != OsConstants.O_RDONLY) return super.open(path, flags, mode)
      return FileDescriptor().also { directories[it] = file }
    }

    override fun fsync(fd: FileDescriptor) {
      val directory = directories[fd] ?: return super.fsync(fd)
      FileChannel.open(directory.toPath(), StandardOpenOption.READ).use { it.force(true) }
    }

    override fun close(fd: FileDescriptor) {
      if (directories.remove(fd) == null) super.close(fd)
    }
  }
}
