/*
 * Resolves the promise with null whenever the task completes, whether it succeeded, failed or was
 * cancelled.
 */
package app.dalderen.androidruntime

import com.google.android.gms.tasks.Task

import expo.modules.kotlin.Promise

import com.google.android.gms.tasks.OnCompleteListener

internal class ResolveNullListener<TResult>(
  private val promise: Promise,
) : OnCompleteListener<TResult> {
  override fun onComplete(task: Task<TResult>) {
    promise.resolve(null)
  }
}
