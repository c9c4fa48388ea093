package app.dalderen.androidruntime

/** Checks the video stream ids and camera facing that JS passes with a call presentation. */
internal object CallVideoStreams {
  private val id = Regex("[A-Za-z0-9{}._:-]{1,128}")

  fun stream(value: Any?): String = (value as? String)?.takeIf(id::matches).orEmpty()

  fun facing(value: Any?): String = if (value == "environment") "environment" else "user"
}
