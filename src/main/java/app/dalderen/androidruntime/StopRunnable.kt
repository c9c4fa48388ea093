/*
 * Runnable that calls AndroidRuntimeState.stop with its context.
 */
package app.dalderen.androidruntime

import android.content.Context

internal class StopRunnable(
  private val context: Context,
) : Runnable {
  override fun run() {
    AndroidRuntimeState.stop(context)
  }
}
