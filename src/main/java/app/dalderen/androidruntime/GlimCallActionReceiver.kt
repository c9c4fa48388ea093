package app.dalderen.androidruntime

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/** Decline and end from a call notification, handled without bringing up an activity. */
class GlimCallActionReceiver : BroadcastReceiver() {
  override fun onReceive(context: Context, intent: Intent) {
    AndroidRuntimeState.context(context)
    AndroidRuntimeState.handleCallActionIntent(intent)
  }
}
