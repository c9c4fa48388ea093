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
import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.media.AudioSystem
import android.media.MediaPlayer
import android.media.ToneGenerator
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.provider.OpenableColumns
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import java.io.File
import java.net.URLConnection
import java.util.IdentityHashMap
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.AudioDeviceInfoBuilder
import org.robolectric.shadows.ShadowContentResolver
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowToneGenerator
import org.robolectric.shadows.util.DataSource

/**
 * The parts of the phone that calls, their sounds and the pickers meet: a built-in earpiece and speaker, a new
 * phone's volumes, a media player that plays any sound (2 s long), the screens the app opens (its own, and the system's
 * by their intents), the Home button, taps on a posted notification, and a document provider that hands out this
 * machine's files as `content://app.dalderen.start/<path>`, as a picker would.
 */
class CallsPhone(private val application: Application) {
  private val players = ArrayList<Pair<MediaPlayer, ShadowMediaPlayer>>()
  val screens = ArrayList<ActivityController<out Activity>>()
  /** The system's screens the app opened (settings, the browser), by their intents. */
  val systemScreens = ArrayList<Intent>()
  /** The app's main screen, which the start command opened. */
  lateinit var main: ActivityController<out Activity>
  /** The app's screens in the order they came to the front. */
  private val front = ArrayList<Activity>()

  init {
    val manager = application.getSystemService(AudioManager::class.java)!!
    // A new phone's volumes (Robolectric's streams start silent).
    AudioSystem.DEFAULT_STREAM_VOLUME.forEachIndexed { stream, volume -> manager.setStreamVolume(stream, volume, 0) }
    val audio = shadowOf(manager)
    listOf(AudioDeviceInfo.TYPE_BUILTIN_EARPIECE, AudioDeviceInfo.TYPE_BUILTIN_SPEAKER)
        .forEach { audio.addAvailableCommunicationDevice(AudioDeviceInfoBuilder.newBuilder().setType(it).build(), false) }
    ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(2_000, 0) }
    ShadowMediaPlayer.setCreateListener { player, shadow -> synchronized(players) { players.add(player to shadow) } }
    ShadowContentResolver.registerProviderInternal(AUTHORITY, PickedFiles().apply { attachInfo(application, ProviderInfo().apply { authority = AUTHORITY }) })
  }

  /** `sounds`: each media player not yet released, with its source and state, then each tone played, by its
   * ToneGenerator name, with its length. */
  fun sounds(): List<Map<String, Any>> = synchronized(players) {
    players.filter { it.second.state != ShadowMediaPlayer.State.END }
        .map { (_, shadow) -> mapOf("source" to describe(shadow.dataSource), "state" to shadow.state.name.lowercase()) }
  } + ShadowToneGenerator.getPlayedTones().map { tone ->
    val name = ToneGenerator::class.java.fields.first { it.name.startsWith("TONE_") && it.getInt(null) == tone.type() }.name
    mapOf("tone" to name, "ms" to tone.duration().toMillis())
  }

  /** `screens`: the screens the app opened for itself, open or finished, then the system's by action and data. */
  fun screenStates(): Map<String, String> = screens.associate {
    it.get().javaClass.simpleName to if (it.get().isFinishing || it.get().isDestroyed) "finished" else "open"
  } + systemScreens.associate { listOfNotNull(it.action, it.dataString).joinToString(" ") to "open" }

  /** The app's screen in front: the last to come forward that is still open and not sent to the background. */
  fun top(): Activity? = front.lastOrNull { screen -> !screen.isFinishing && !screen.isDestroyed && behind.none { it.get() === screen } }

  /** The screens the Home button sent to the background, the main screen first. */
  private val behind = ArrayList<ActivityController<out Activity>>()

  /** `background`: as the Home button does, the app's open screens lose the focus and are paused and stopped. */
  fun background() {
    val open = (listOf(main) + screens).filter { !it.get().isFinishing && !it.get().isDestroyed && it !in behind }
    open.reversed().forEach {
      if (it.get().hasWindowFocus()) it.windowFocusChanged(false)
      it.pause().stop()
    }
    behind.addAll(open)
  }

  /** `foreground`: the app brought back, its screens restarted and resumed, the front one with the focus. */
  fun foreground() {
    behind.forEach { it.restart().resume() }
    behind.clear()
    settle()
  }

  /**
   * `notification <name>`: taps the newest posted notification's `content` or `fullScreen` intent, or one of its call
   * actions (`answer`, `decline`, `hangUp`) or buttons (by title). Returns the intent it sends, for the app.
   */
  fun tap(name: String): PendingIntent? {
    notice()
    return notifications().sortedByDescending { posted[it.notification] }.firstNotNullOfOrNull { pick(it.notification, name) }
  }

  /** The order the phone saw the notifications posted in (Robolectric's post times tie): those of a later step come later. */
  private val posted = IdentityHashMap<Notification, Int>()

  fun notice() = notifications().sortedBy { it.postTime }.forEach { posted.putIfAbsent(it.notification, posted.size) }

  private fun notifications() = application.getSystemService(NotificationManager::class.java)!!.activeNotifications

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
    // Robolectric lists every started screen here; those started for a result (a request code) are the pickers.
    val started = shadowOf(activity).nextStartedActivityForResult?.takeIf { it.requestCode >= 0 } ?: return
    val data = Intent()
    if (picked.isNotEmpty()) {
      data.data = Uri.parse(picked[0])
      data.clipData = ClipData.newRawUri("", data.data).apply { picked.drop(1).forEach { addItem(ClipData.Item(Uri.parse(it))) } }
    }
    shadowOf(activity).receiveResult(started.intent, if (picked.isEmpty()) Activity.RESULT_CANCELED else Activity.RESULT_OK, data)
    // The picker has answered and closed: it is no screen that stays open.
    if (shadowOf(application).peekNextStartedActivity()?.filterEquals(started.intent) == true) shadowOf(application).nextStartedActivity
  }

  /**
   * Opens the screens the app asked the system for: its own (one already open gets the intent as a new one and comes
   * to the front, the main screen too) and the system's, which are kept by their intents.
   */
  fun startActivities() {
    while (true) {
      val intent = shadowOf(application).nextStartedActivity ?: return settle()
      val name = intent.component?.takeIf { it.packageName == application.packageName }?.className
      val open = (screens + main).lastOrNull { it.get().javaClass.name == name && !it.get().isFinishing && !it.get().isDestroyed }
      when {
        name == null -> systemScreens += intent
        // As on a phone, a screen is paused while a new intent reaches it, then resumed; one in the background is
        // restarted first.
        open != null && behind.remove(open) -> open.restart().newIntent(intent).resume()
        open != null -> open.pause().newIntent(intent).resume()
        else -> screens.add(Robolectric.buildActivity(Class.forName(name).asSubclass(Activity::class.java), intent).setup())
      }
      name?.let { front.add((open ?: screens.last()).get()) }
    }
  }

  /** As on a phone: a screen that finished is paused, stopped and destroyed; the screen in front has the window focus,
   * the screens behind it don't. */
  private fun settle() {
    screens.filter { it.get().isFinishing && !it.get().isDestroyed }.forEach { it.close() }
    val top = top()
    (screens + main).filter { !it.get().isFinishing && !it.get().isDestroyed && it.get().hasWindowFocus() != (it.get() === top) }
        .forEach { it.windowFocusChanged(it.get() === top) }
  }

  /** `screen`: the front screen's name, then its visible views, one a line: class, resource id name, text or
   * content description, enabled. */
  fun screen(): List<String> {
    val top = top() ?: return listOf("screen !! ERR_SCREEN: no screen of the app is open")
    fun shown(view: View): List<View> = if (!view.isShown) emptyList()
        else listOf(view) + (view as? ViewGroup)?.let { group -> (0 until group.childCount).flatMap { shown(group.getChildAt(it)) } }.orEmpty()
    return listOf("screen -> ${top.javaClass.simpleName}") + shown(top.findViewById<View>(android.R.id.content)!!).drop(1).map { view ->
      listOfNotNull("  " + view.javaClass.simpleName,
          view.id.takeIf { it != View.NO_ID }?.let { runCatching { "#" + view.resources.getResourceEntryName(it) }.getOrNull() },
          ((view as? TextView)?.text?.takeIf { it.isNotEmpty() } ?: view.contentDescription)?.let { StartSession.json(it.toString()) },
          if (view.isEnabled) "enabled" else "disabled").joinToString(" ")
    }
  }

  /** A screen the start command opened itself: the main screen first, then those its `intent` lines open. */
  fun opened(screen: ActivityController<out Activity>) {
    if (::main.isInitialized) screens.add(screen) else main = screen
    front.add(screen.get())
    settle()
  }

  private fun describe(source: DataSource?): String {
    val text = source?.let { DataSource::class.java.getDeclaredField("dataSource").apply { isAccessible = true }.get(it) as String }.orEmpty()
    val id = Regex("android.resource://[^/]+/(\\d+)").find(text)?.groupValues?.get(1)?.toInt() ?: return text
    return "raw/" + application.resources.getResourceEntryName(id)
  }

  /** This machine's files by path, opened in the mode asked, with their name, size and type. */
  private class PickedFiles : ContentProvider() {
    override fun onCreate() = true

    private fun file(uri: Uri) = File(requireNotNull(uri.path)).also { if (!it.isFile) throw java.io.FileNotFoundException(uri.toString()) }

    /** A document opened for writing is made (in its folder) first, as the picker that names it makes it. */
    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor = ParcelFileDescriptor.parseMode(mode).let { flags ->
      val file = File(requireNotNull(uri.path)).apply { if (flags and ParcelFileDescriptor.MODE_CREATE != 0) parentFile?.mkdirs() }
      ParcelFileDescriptor.open(file, flags)
    }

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
