/*
 * Holds how a call is shown as an immutable value; the defaults describe an unmuted call at scale
 * one with the camera off.
 */
package app.dalderen.androidruntime

data class NativeCallPresentation(
  val label: String = "",
  val route: String = "",
  val startedAt: Long = 0,
  val muted: Boolean = false,
  val photo: String = "",
  val colors: Map<String, String> = emptyMap(),
  val scale: Float = 1f,
  val camera: String = "off",
  val localStream: String = "",
  val remoteStream: String = "",
  val cameraFacing: String = "user",
)
