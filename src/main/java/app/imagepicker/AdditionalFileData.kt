/*
 * Holds a file name and a file size, both of which may be null.
 */
package app.imagepicker

data class AdditionalFileData(val fileName: String?, val fileSize: Long?)
