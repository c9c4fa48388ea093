package app.dalderen.media

import kotlinx.coroutines.withContext

// Runs the local blob write on the dedicated blob dispatcher.
suspend fun SvoiMediaModule.runLocalBlobTask(args: Array<out Any?>) {
  // Args must hold three Strings: namespace, key, value. A short array or wrong type throws here,
  // before any write.
  val namespace = args[0] as String
  val key = args[1] as String
  val value = args[2] as String
  // The caller suspends until the set call finishes on localBlobDispatcher.
  withContext(localBlobDispatcher) {
    localBlobs().set(namespace, key, value)
  }
}
