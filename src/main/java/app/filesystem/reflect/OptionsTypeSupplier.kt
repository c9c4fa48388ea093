/*
 * Maps a fixed integer index to the Kotlin KType of a filesystem argument, packaged as a
 * zero-argument function so that the type is produced only when a caller invokes it. The index is
 * set at construction, and each call resolves it through a single when expression. The companion
 * holds ready-made instances for indexes 0 through 29, so callers can pass a shared supplier
 * instead of constructing one.
 */
package app.filesystem.reflect

import expo.modules.filesystem.legacy.DeletingOptions
import expo.modules.filesystem.legacy.DownloadOptionsLegacy
import expo.modules.filesystem.legacy.FileSystemUploadOptions
import expo.modules.filesystem.legacy.InfoOptionsLegacy
import expo.modules.filesystem.legacy.MakeDirectoryOptions
import expo.modules.filesystem.legacy.ReadingOptions
import expo.modules.filesystem.legacy.RelocatingOptions
import expo.modules.filesystem.legacy.WritingOptions
import kotlin.reflect.KType
import kotlin.reflect.typeOf

/** Lazily supplies the Kotlin type of a filesystem module argument, selected by index. */
class OptionsTypeSupplier(@JvmField val index: Int) : () -> KType {
  /**
   * Each call rebuilds the KType through typeOf and caches nothing, so repeated calls repeat the
   * lookup. Indexes outside 0..28, including negative ones, fall through to the else branch and
   * yield non-null String.
   */
  override fun invoke(): KType = when (index) {
      0 -> typeOf<String>()
      1 -> typeOf<DeletingOptions>()
      2 -> typeOf<RelocatingOptions>()
      // Indexes 2 and 3 resolve to the same RelocatingOptions type, so two suppliers can return
      // equal types while holding different indexes.
      3 -> typeOf<RelocatingOptions>()
      4 -> typeOf<String>()
      5 -> typeOf<String>()
      6 -> typeOf<MakeDirectoryOptions>()
      // Index 7, like index 25, yields nullable String?, which differs from typeOf<String>()
      // because its isMarkedNullable is true.
      7 -> typeOf<String?>()
      8 -> typeOf<String>()
      9 -> typeOf<InfoOptionsLegacy>()
      10 -> typeOf<String>()
      11 -> typeOf<String>()
      12 -> typeOf<String>()
      13 -> typeOf<String>()
      14 -> typeOf<String>()
      15 -> typeOf<String>()
      16 -> typeOf<String>()
      17 -> typeOf<String>()
      18 -> typeOf<String>()
      19 -> typeOf<ReadingOptions>()
      20 -> typeOf<String>()
      21 -> typeOf<String>()
      22 -> typeOf<WritingOptions>()
      23 -> typeOf<FileSystemUploadOptions>()
      24 -> typeOf<String>()
      25 -> typeOf<String?>()
      26 -> typeOf<DownloadOptionsLegacy>()
      27 -> typeOf<String>()
      28 -> typeOf<String>()
      else -> typeOf<String>()
  }

  companion object {
    @JvmField val STRING_0 = OptionsTypeSupplier(0)
    @JvmField val DELETING_OPTIONS = OptionsTypeSupplier(1)
    @JvmField val RELOCATING_OPTIONS_1 = OptionsTypeSupplier(2)
    @JvmField val RELOCATING_OPTIONS_2 = OptionsTypeSupplier(3)
    @JvmField val STRING_4 = OptionsTypeSupplier(4)
    @JvmField val STRING_5 = OptionsTypeSupplier(5)
    @JvmField val MAKE_DIRECTORY_OPTIONS = OptionsTypeSupplier(6)
    @JvmField val STRING_CLASS_7 = OptionsTypeSupplier(7)
    @JvmField val STRING_8 = OptionsTypeSupplier(8)
    @JvmField val INFO_OPTIONS_LEGACY = OptionsTypeSupplier(9)
    @JvmField val STRING_10 = OptionsTypeSupplier(10)
    @JvmField val STRING_11 = OptionsTypeSupplier(11)
    @JvmField val STRING_12 = OptionsTypeSupplier(12)
    @JvmField val STRING_13 = OptionsTypeSupplier(13)
    @JvmField val STRING_14 = OptionsTypeSupplier(14)
    @JvmField val STRING_15 = OptionsTypeSupplier(15)
    @JvmField val STRING_16 = OptionsTypeSupplier(16)
    @JvmField val STRING_17 = OptionsTypeSupplier(17)
    @JvmField val STRING_18 = OptionsTypeSupplier(18)
    @JvmField val READING_OPTIONS = OptionsTypeSupplier(19)
    @JvmField val STRING_20 = OptionsTypeSupplier(20)
    @JvmField val STRING_21 = OptionsTypeSupplier(21)
    @JvmField val WRITING_OPTIONS = OptionsTypeSupplier(22)
    @JvmField val FILE_SYSTEM_UPLOAD_OPTIONS = OptionsTypeSupplier(23)
    @JvmField val STRING_24 = OptionsTypeSupplier(24)
    @JvmField val STRING_CLASS_25 = OptionsTypeSupplier(25)
    @JvmField val DOWNLOAD_OPTIONS_LEGACY = OptionsTypeSupplier(26)
    @JvmField val STRING_27 = OptionsTypeSupplier(27)
    @JvmField val STRING_28 = OptionsTypeSupplier(28)
    /**
     * Index 29 has no branch of its own, so this instance reaches the else case and supplies
     * non-null String.
     */
    @JvmField val STRING_29 = OptionsTypeSupplier(29)
  }
}
