package app.dalderen.androidruntime

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/** Takes the decline and end actions of a call notification without bringing up a screen. */
class GlimCallActionReceiver : BroadcastReceiver() {
  override fun onReceive(context: Context, intent: Intent) {
    AndroidRuntimeState.context(context)
    AndroidRuntimeState.handleCallActionIntent(intent)
  }
}
