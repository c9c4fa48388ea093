package app.dalderen.androidruntime

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.media.AudioAttributes
import android.net.Uri
import android.provider.Settings

/**
 * Message notification channels. A channel's sound and vibration are fixed once it exists, so each combination has its
 * own channel; a silent one without vibration is the plain message channel.
 */
internal object GlimMessageChannels {
  fun prepare(context: Context, data: Map<String, Any>): Pair<String, Uri?> {
    AndroidRuntimeState.channels(context)
    val vibrate = data["vibration"] == true
    val sound = if (data["sound"] == true) {
      (data["soundUri"] as? String)?.let(Uri::parse) ?: Settings.System.DEFAULT_NOTIFICATION_URI
    } else null
    if (sound == null && !vibrate) return AndroidRuntimeState.MESSAGE_CHANNEL to null
    val id = "${AndroidRuntimeState.MESSAGE_CHANNEL}-${sound?.lastPathSegment ?: "silent"}-${if (vibrate) 1 else 0}"
    val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
    manager.createNotificationChannel(
      NotificationChannel(id, AndroidRuntimeState.language("Сообщения", "Messages"), NotificationManager.IMPORTANCE_HIGH).apply {
        setSound(sound, AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_NOTIFICATION).build())
        enableVibration(vibrate)
        if (vibrate) vibrationPattern = longArrayOf(0, 180, 120, 180)
      },
    )
    return id to sound
  }
}
