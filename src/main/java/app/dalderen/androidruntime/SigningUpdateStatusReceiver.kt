package app.dalderen.androidruntime

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Looper

/** Receives the PackageInstaller session status and hands it to the controller on the main thread. */
class SigningUpdateStatusReceiver : BroadcastReceiver() {
  override fun onReceive(context: Context, intent: Intent) {
    val controller = SigningUpdateController.get(context)
    Handler(Looper.getMainLooper()).post { controller.handleIntent(intent) }
  }
}
