/*
 * Suspends on cropImageLauncher's a with a CropRequest built from the URI string, options, target
 * file and compression format, and returns its result unchanged.
 */
package app.imagepicker

import android.graphics.Bitmap
import android.net.Uri

import cropping.CropRequest

import expo.modules.imagepicker.ImagePickerModule
import expo.modules.imagepicker.ImagePickerOptions

import java.io.File

suspend fun cropImage(module: ImagePickerModule, uri: Uri, options: ImagePickerOptions, croppedImage: File, compressionFormat: Bitmap.CompressFormat): Any? {
  return module.cropImageLauncher.a(CropRequest(uri.toString(), options, croppedImage, compressionFormat))
}
