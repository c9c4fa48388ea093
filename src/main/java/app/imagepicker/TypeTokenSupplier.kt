/*
 * Supplies the Kotlin class for a fixed type index, with shared preset instances for each index
 * pair.
 */
package app.imagepicker

import expo.modules.imagepicker.ImagePickerOptions
import expo.modules.kotlin.Promise

import kotlin.reflect.KClass

class TypeTokenSupplier(private val type: Int) : () -> KClass<*> {
  companion object {
    @JvmField val PROMISE_TYPE = TypeTokenSupplier(0)
    @JvmField val PROMISE_TYPE_ALT = TypeTokenSupplier(1)
    @JvmField val BOOLEAN_TYPE = TypeTokenSupplier(2)
    @JvmField val BOOLEAN_TYPE_ALT = TypeTokenSupplier(3)
    @JvmField val OPTIONS_TYPE = TypeTokenSupplier(4)
    @JvmField val OPTIONS_TYPE_ALT = TypeTokenSupplier(5)
  }

  /**
   * Each pair of indices maps to one class, and any index outside 0 to 5 falls back to
   * ImagePickerOptions.
   */
  override fun invoke() = when (type) {
    0, 1 -> Promise::class
    2, 3 -> Boolean::class
    4, 5 -> ImagePickerOptions::class
    else -> ImagePickerOptions::class
  }
}
