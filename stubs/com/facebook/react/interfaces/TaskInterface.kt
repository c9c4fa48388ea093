/* Stand-in for React Native's task type (react-android): a finished or failed start of the host. */
package com.facebook.react.interfaces

import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

class TaskInterface<T> {
  private val done = CountDownLatch(1)
  var error: Exception? = null
    private set

  fun complete(failure: Exception?) {
    error = failure
    done.countDown()
  }

  fun waitForCompletion(duration: Long, timeUnit: TimeUnit): Boolean = done.await(duration, timeUnit)

  fun isFaulted(): Boolean = done.count == 0L && error != null

  fun isCancelled(): Boolean = false
}
