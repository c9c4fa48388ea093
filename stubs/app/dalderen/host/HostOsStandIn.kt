/* Stand-in for the device's lstat(2) behind android.system.Os, which Robolectric fakes (every path "exists" with
 * device and inode 0): answers from this machine's file system, so a missing file reports ENOENT and a file keeps
 * its real device, inode and mode. */
package app.dalderen.host

import android.system.ErrnoException
import android.system.OsConstants
import android.system.StructStat
import java.nio.file.Files
import java.nio.file.LinkOption
import java.nio.file.NoSuchFileException
import java.nio.file.Paths
import java.nio.file.attribute.FileTime
import libcore.io.ForwardingOs
import libcore.io.Libcore

object HostOsStandIn {
  /** Puts the host's lstat under android.system.Os; once per process is enough. */
  @JvmStatic
  fun install() {
    val current = Libcore.getOs()
    if (current !is HostOs) Libcore.compareAndSetOs(current, HostOs(current))
  }

  private class HostOs(os: libcore.io.Os) : ForwardingOs(os) {
    override fun lstat(path: String): StructStat {
      val attributes = try {
        Files.readAttributes(Paths.get(path), "unix:*", LinkOption.NOFOLLOW_LINKS)
      } catch (_: NoSuchFileException) {
        throw ErrnoException("lstat", OsConstants.ENOENT)
      }
      fun long(name: String) = (attributes[name] as Number).toLong()
      fun seconds(name: String) = (attributes[name] as FileTime).toMillis() / 1000
      return StructStat(
          long("dev"), long("ino"), long("mode").toInt(), long("nlink"), long("uid").toInt(), long("gid").toInt(),
          long("rdev"), long("size"), seconds("lastAccessTime"), seconds("lastModifiedTime"), seconds("ctime"),
          4096, (long("size") + 511) / 512)
    }
  }
}
