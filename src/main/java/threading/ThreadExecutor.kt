/*
 * An Executor whose integer mode picks where a command runs: on the calling thread, on a
 * HandlerProvider handler, on a new thread, on the React Native UI thread, or on the main looper
 * for unlisted modes.
 */
package threading

import handlers.HandlerProvider
import android.os.Handler
import android.os.Looper
import com.facebook.react.bridge.UiThreadUtil
import java.util.concurrent.Executor

public class ThreadExecutor(val mode: Int) : Executor {
  override fun execute(command: Runnable) {
    when(mode) {
      0 -> {command.run()}
      1 -> {command.run()}
      2 -> {
        HandlerProvider.handler()
          .post(command)
      }
      3 -> {command.run()}
      4 -> {command.run()}
      5 -> {Thread(command).start()}
      // Runs inline when already on the UI thread and otherwise queues the command there, whereas
      // mode 8 always queues it.
      6 -> {if(UiThreadUtil.isOnUiThread()) {command.run()} else {UiThreadUtil.runOnUiThread(command)}}
      7 -> {command.run()}
      8 -> {UiThreadUtil.runOnUiThread(command)}
      9 -> {command.run()}
      10 -> {command.run()}
      else -> {
        Handler(Looper.getMainLooper()).post(command)
      }
    }
  }

  companion object {
    val SAME_THREAD = ThreadExecutor(1)
    val INLINE = ThreadExecutor(9)
    val CALLER = ThreadExecutor(10)
    /**
     * Volatile so a value assigned on one thread is visible to readers on others.
     */
    @Volatile var current: ThreadExecutor? = null
  }


}
