/* Stand-in for React Native's headless-task listener (react-android): told when a task of a React context starts and
 * finishes. */
package com.facebook.react.jstasks

interface HeadlessJsTaskEventListener {
  fun onHeadlessJsTaskStart(taskId: Int)

  fun onHeadlessJsTaskFinish(taskId: Int)
}
