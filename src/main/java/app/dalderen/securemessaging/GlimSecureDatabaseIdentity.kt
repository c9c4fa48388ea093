/*
 * Returns a device:inode string for the entry at a path without following a symlink. It returns
 * null when nothing exists there and throws when the entry is not a regular file.
 */
package app.dalderen.securemessaging

import android.system.ErrnoException
import android.system.Os
import android.system.OsConstants
import java.io.File

fun secureDatabaseFileIdentity(file: File): String? {
    try {
        val status = Os.lstat(file.absolutePath)
        if (!OsConstants.S_ISREG(status.st_mode)) error("SECURE_STORE_REPLACED")
        return "${status.st_dev}:${status.st_ino}"
    } catch (error: ErrnoException) {
        if (error.errno != OsConstants.ENOENT) throw error
        return null
    }
}
