package app.dalderen.androidruntime

import android.content.Context
import android.content.Intent

/** The launcher badge: the count of unread notifications posted, told to launchers that show badges. */
internal object GlimAppBadge {
  fun increment(context: Context) {
    val preferences = context.getSharedPreferences("glim-app-badge", Context.MODE_PRIVATE)
    val count = preferences.getInt("count", 0) + 1
    preferences.edit().putInt("count", count).apply()
    val launcher = context.packageManager.getLaunchIntentForPackage(context.packageName)?.component ?: return
    context.sendBroadcast(
      Intent("android.intent.action.BADGE_COUNT_UPDATE")
        .putExtra("badge_count", count)
        .putExtra("badge_count_package_name", context.packageName)
        .putExtra("badge_count_class_name", launcher.className),
    )
  }
}
