package app.dalderen.androidruntime

import android.content.Context

/**
 * The app badge: launchers draw it from the posted notifications; the count of unread notifications posted is kept
 * with it.
 */
internal object GlimAppBadge {
  fun increment(context: Context) {
    val preferences = context.getSharedPreferences("glim-app-badge", Context.MODE_PRIVATE)
    preferences.edit().putInt("count", preferences.getInt("count", 0) + 1).apply()
  }
}
