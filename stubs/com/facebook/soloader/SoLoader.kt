/* Stand-in for SoLoader (com.facebook.soloader): records its start; the host can't load Android native libraries. */
package com.facebook.soloader

import android.content.Context

interface ExternalSoMapping

object SoLoader {
  @JvmStatic var initialized = false
    private set

  @JvmStatic fun init(context: Context, externalSoMapping: ExternalSoMapping?) {
    initialized = true
  }

  /** Loads a native library by its short name from the host's library path (none of the app's is there). */
  @JvmStatic fun loadLibrary(shortName: String): Boolean {
    System.loadLibrary(shortName)
    return true
  }
}
