package app.dalderen.androidruntime

import com.google.android.gms.tasks.Task

import expo.modules.kotlin.Promise

import Y7.d_2

private class ResolveNullListener<TResult>(
  private val promise: Promise,
) : d_2<TResult> {
  /**
   * Resolves with null whether the task succeeded or failed, and ignores its result.
   */
  override fun onComplete(task: Task<TResult>) {
    promise.resolve(null)
  }
}
