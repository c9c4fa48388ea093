/*
 * Loads the native bridge library once, then passes request bytes to native execute.
 */
package app.dalderen.securemessaging

object GlimMlsCore {
  init {
    System.loadLibrary("glim_mls_bridge")
  }

  external fun execute(request: ByteArray?): ByteArray
}
