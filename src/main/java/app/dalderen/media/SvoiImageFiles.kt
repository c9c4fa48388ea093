/*
 * Guards the paths used for image compression. The constructor rejects any input that, once
 * resolved, is not a readable non-empty file under the cache directory within the size limit.
 * newOutput only yields preview names that resolve directly inside that directory.
 */
package app.dalderen.media

import java.io.File

/** Validates an input image inside the cache directory and names preview outputs there. */
class SvoiImageFiles(private val cacheDirectory: File, input: File, inputMaxBytes: Long) {
    private val canonicalCache = cacheDirectory.canonicalFile

    init {
        val canonical = input.canonicalFile
        // Appending the separator stops a sibling directory whose name merely starts with the
        // cache name from passing the prefix test.
        require(
            canonical.isFile && canonical.canRead() &&
                canonical.path.startsWith(canonicalCache.path + File.separator) &&
                canonical.length() in 1..inputMaxBytes
        ) {
            "Сжатие этого файла недоступно на этом устройстве. Файл не отправлен."
        }
    }

    fun newOutput(name: String): File {
        require(name.matches(Regex("glim-preview-[A-Za-z0-9-]+\\.jpg"))) {
            "Сжатие этого файла недоступно на этом устройстве. Файл не отправлен."
        }
        val output = File(cacheDirectory, name)
        // Checked after canonicalization, so a name that resolves elsewhere through a link is
        // refused.
        require(output.canonicalFile.parentFile == canonicalCache) {
            "Сжатие этого файла недоступно на этом устройстве. Файл не отправлен."
        }
        return output
    }
}
