/*
 * On task completion it resolves the promise with the installation string and the task result. On
 * failure it logs a reason drawn from the exception's cause chain and resolves with null.
 */
package app.dalderen.androidruntime

import com.google.firebase.installations.FirebaseInstallationsException

import android.util.Log

import com.google.android.gms.tasks.Task

import expo.modules.kotlin.Promise

import com.google.android.gms.tasks.OnCompleteListener

internal class TokenListener<TResult>(
  private val promise: Promise,
  private val installation: String,
) : OnCompleteListener<TResult> {
  override fun onComplete(task: Task<TResult>) {
    if (task.isSuccessful) {
      Log.w("GlimPush", "token-ready")
      promise.resolve(mapOf("installation" to installation, "token" to task.result))
      return
    }
    var error: Throwable? = task.exception
    var reason = "UNKNOWN"
    // Walk up to six levels of the cause chain looking for a known failure reason.
    repeat(6) {
      // Each level overwrites reason only when it matches, so the deepest matching cause wins.
      // Levels with other messages, or levels past the end of the chain, keep the previous value.
      reason =
        when (val cause = error) {
          is FirebaseInstallationsException ->
            when (cause.status) {
              FirebaseInstallationsException.Status.BAD_CONFIG -> "BAD_CONFIG"
              FirebaseInstallationsException.Status.UNAVAILABLE -> "UNAVAILABLE"
              FirebaseInstallationsException.Status.TOO_MANY_REQUESTS -> "TOO_MANY_REQUESTS"
              else -> throw NullPointerException()
            }

          else -> if (listOf("SERVICE_NOT_AVAILABLE", "FIS_AUTH_ERROR", "TIMEOUT").contains(cause?.message)) cause?.message ?: "UNKNOWN" else reason
        }
      error = error?.cause
    }
    Log.w("GlimPush", "token-failed $reason")
    promise.resolve(null)
  }
}
