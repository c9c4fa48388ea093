package app.dalderen.androidruntime

import W8.e_2

import android.util.Log

import com.google.android.gms.tasks.Task

import expo.modules.kotlin.Promise

import Y7.d_2

private class TokenListener<TResult>(
  private val promise: Promise,
  private val installation: String,
) : d_2<TResult> {
  override fun onComplete(task: Task<TResult>) {
    if (task.l()) {
      Log.w("GlimPush", "token-ready")
      promise.h(mapOf("installation" to installation, "token" to task.h()))
      return
    }
    var error: Throwable? = task.g()
    // Stays UNKNOWN unless some cause matches, and a deeper match overwrites a shallower one.
    var reason = "UNKNOWN"
    // Walk up to six levels of the cause chain looking for a known failure reason.
    repeat(6) {
      reason =
        when (val cause = error) {
          is e_2 ->
            when (cause.x) {
              1 -> "BAD_CONFIG"
              2 -> "UNAVAILABLE"
              3 -> "TOO_MANY_REQUESTS"
              else -> throw NullPointerException()
            }

          else -> if (listOf("SERVICE_NOT_AVAILABLE", "FIS_AUTH_ERROR", "TIMEOUT").contains(cause?.message)) cause?.message ?: "UNKNOWN" else reason
        }
      // Once the chain runs out, error is null and the remaining rounds keep reason unchanged.
      error = error?.cause
    }
    Log.w("GlimPush", "token-failed $reason")
    // A failure resolves with null instead of rejecting, so callers see null as no token.
    promise.resolve(null)
  }
}
