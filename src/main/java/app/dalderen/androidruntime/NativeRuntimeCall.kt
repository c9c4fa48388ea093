/*
 * Tracks one call. Its identity, media kind and expiry are fixed, while its answer and dismiss
 * flags and its presentation change in place.
 */
package app.dalderen.androidruntime

data class NativeRuntimeCall(
  val session: String,
  val peer: String,
  val name: String,
  val video: Boolean,
  val expiresAt: Long,
  val incoming: Boolean,
  var answered: Boolean = false,
  var answering: Boolean = false,
  var dismissed: Boolean = false,
  var presentation: NativeCallPresentation = NativeCallPresentation(),
  internal val connectedCue: ConnectedCallCue = ConnectedCallCue(),
  internal var connectedAtUptime: Long = 0,
)
