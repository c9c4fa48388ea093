package app.dalderen.androidruntime

/** The video streams a call presentation names: WebRTC stream ids, and the camera facing. */
internal object CallVideoStreams {
  private val id = Regex("[A-Za-z0-9{}_-]{1,128}")

  fun stream(value: Any?): String = (value as? String)?.takeIf(id::matches) ?: ""

  fun facing(value: Any?): String = if (value == "environment") "environment" else "user"
}
