/* Stand-in for React Native's headless-task description (react-android): the task's key, its data, its timeout (0: none)
 * and whether it may run while the app is in the foreground; the data goes to the JS side, the retry policy is carried. */
package com.facebook.react.jstasks

class HeadlessJsTaskConfig @JvmOverloads constructor(
    val taskKey: String,
    val data: Any?,
    val timeout: Long = 0,
    val isAllowedInForeground: Boolean = false,
    val retryPolicy: Any? = null,
)

/** The retry policy that never retries a failed task. */
class NoRetryPolicy private constructor() {
  companion object {
    @JvmField val INSTANCE = NoRetryPolicy()
  }
}
