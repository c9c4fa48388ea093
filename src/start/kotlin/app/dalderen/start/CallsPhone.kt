package app.dalderen.start

import android.app.Activity
import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.ClipData
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.content.pm.ProviderInfo
import android.database.Cursor
import android.database.MatrixCursor
import android.media.MediaPlayer
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.provider.OpenableColumns
import java.io.File
import java.net.URLConnection
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowContentResolver
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource

/**
 * The parts of the phone that calls, their sounds and the pickers meet: a media player that plays any sound (2 s
 * long), the screens the app opens for itself, taps on a posted notification, and a document provider that hands
 * out this machine's files as `content://app.dalderen.start/<path>`, as a picker would.
 */
class CallsPhone(private val application: Application) {
  private val players = ArrayList<Pair<MediaPlayer, ShadowMediaPlayer>>()
  val screens = ArrayList<ActivityController<out Activity>>()

  init {
    ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(2_000, 0) }
    ShadowMediaPlayer.setCreateListener { player, shadow -> synchronized(players) { players.add(player to shadow) } }
    ShadowContentResolver.registerProviderInternal(AUTHORITY, PickedFiles().apply { attachInfo(application, ProviderInfo().apply { authority = AUTHORITY }) })
  }

  /** `sounds`: each media player not yet released, with its source and state. */
  fun sounds(): List<Map<String, String>> = synchronized(players) {
    players.filter { it.second.state != ShadowMediaPlayer.State.END }
        .map { (_, shadow) -> mapOf("source" to describe(shadow.dataSource), "state" to shadow.state.name.lowercase()) }
  }

  /** `screens`: the screens the app opened for itself, open or finished. */
  fun screenStates(): Map<String, String> = screens.associate {
    it.get().javaClass.simpleName to if (it.get().isFinishing || it.get().isDestroyed) "finished" else "open"
  }

  /**
   * `notification <name>`: taps the newest posted notification's `content` or `fullScreen` intent, or one of its call
   * actions (`answer`, `decline`, `hangUp`) or buttons (by title). Returns the intent it sends, for the app.
   */
  fun tap(name: String): PendingIntent? {
    val manager = application.getSystemService(NotificationManager::class.java)
    return shadowOf(manager).allNotifications.asReversed().firstNotNullOfOrNull { pick(it, name) }
  }

  private fun pick(notification: Notification, name: String): PendingIntent? = when (name) {
    "content" -> notification.contentIntent
    "fullScreen" -> notification.fullScreenIntent
    else -> notification.extras.getParcelable("android.${name}Intent", PendingIntent::class.java)
        ?: notification.actions?.firstOrNull { it.title?.toString() == name }?.actionIntent
  }

  /** `pick <uri> ...`: what the photo or document picker returns when the app opens it next (nothing: cancelled). */
  var picked = emptyList<String>()

  /** The system picker the app opened for a result answers with the picked items. */
  fun answerPicker(activity: Activity) {
    val started = shadowOf(activity).nextStartedActivityForResult ?: return
    val data = Intent()
    if (picked.isNotEmpty()) {
      data.data = Uri.parse(picked[0])
      data.clipData = ClipData.newRawUri("", data.data).apply { picked.drop(1).forEach { addItem(ClipData.Item(Uri.parse(it))) } }
    }
    shadowOf(activity).receiveResult(started.intent, if (picked.isEmpty()) Activity.RESULT_CANCELED else Activity.RESULT_OK, data)
  }

  /** Opens the app's own screens it asked the system for; one already open gets the intent as a new one. Other
   * screens (the system's) stay in the queue of started activities. */
  fun startActivities() {
    while (true) {
      val name = shadowOf(application).peekNextStartedActivity()?.component?.className ?: return
      if (!name.startsWith("app.dalderen.androidruntime.")) return
      val intent = shadowOf(application).nextStartedActivity
      val open = screens.lastOrNull { it.get().javaClass.name == name && !it.get().isFinishing && !it.get().isDestroyed }
      if (open != null) open.newIntent(intent)
      else screens.add(Robolectric.buildActivity(Class.forName(name).asSubclass(Activity::class.java), intent).setup())
    }
  }

  private fun describe(source: DataSource?): String {
    val text = source?.let { DataSource::class.java.getDeclaredField("dataSource").apply { isAccessible = true }.get(it) as String }.orEmpty()
    val id = Regex("android.resource://[^/]+/(\\d+)").find(text)?.groupValues?.get(1)?.toInt() ?: return text
    return "raw/" + application.resources.getResourceEntryName(id)
  }

  /** This machine's files by path, read only, with their name, size and type. */
  private class PickedFiles : ContentProvider() {
    override fun onCreate() = true

    private fun file(uri: Uri) = File(requireNotNull(uri.path)).also { if (!it.isFile) throw java.io.FileNotFoundException(uri.toString()) }

    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor =
        ParcelFileDescriptor.open(file(uri), ParcelFileDescriptor.MODE_READ_ONLY)

    override fun query(uri: Uri, projection: Array<out String>?, selection: String?, args: Array<out String>?, sort: String?): Cursor =
        MatrixCursor(arrayOf(OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE)).apply { file(uri).let { addRow(arrayOf(it.name, it.length())) } }

    override fun getType(uri: Uri): String? = URLConnection.guessContentTypeFromName(uri.path.orEmpty())

    override fun insert(uri: Uri, values: ContentValues?): Uri? = null

    override fun delete(uri: Uri, selection: String?, args: Array<out String>?) = 0

    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<out String>?) = 0
  }

  companion object {
    const val AUTHORITY = "app.dalderen.start"
  }
}
