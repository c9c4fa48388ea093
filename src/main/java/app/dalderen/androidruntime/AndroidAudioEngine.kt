/*
 * Drives call audio on Android through one AudioManager: beginAudio/endAudio keep a lease count
 * and ring adds a ring lease, and while either is held the engine is "in communication". In that
 * state activate saves the mode and speaker state, requests transient focus, sets
 * MODE_IN_COMMUNICATION and routes to a device, and deactivate undoes this. Incoming rings loop a
 * MediaPlayer, outgoing and connecting rings loop a static AudioTrack, and busy pulses a
 * ToneGenerator. Each start captures ringRevision or alertRevision, so delayed callbacks from a
 * stopped sound do nothing. Every state change calls changed so the caller can re-read outputs().
 */
package app.dalderen.androidruntime

import android.Manifest
import android.app.NotificationManager
import android.content.Context
import android.content.pm.PackageManager
import android.media.AudioAttributes
import android.media.AudioDeviceCallback
import android.media.AudioDeviceInfo
import android.media.AudioFocusRequest
import android.media.AudioFormat
import android.media.AudioManager
import android.media.AudioTrack
import android.media.MediaPlayer
import android.media.ToneGenerator
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.VibrationEffect
import android.os.Vibrator

// Physical Android audio outputs and VoIP focus.
class AndroidAudioEngine private constructor(
  private val context: Context,
  private val changed: () -> Unit,
  private val ringbackPcm: () -> ShortArray,
) {
  private val manager = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
  private val handler = Handler(Looper.getMainLooper())
  private val vibrator = context.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator
  /**
   * Shared by call focus requests and the outgoing AudioTrack, so ringback plays on the voice call
   * path.
   */
  private val callAttributes = AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION).setContentType(AudioAttributes.CONTENT_TYPE_SPEECH).build()
  /**
   * Any change other than AUDIOFOCUS_GAIN counts as a loss, including transient loss. interrupted
   * is set only while call audio is held, so outputs() shows its notice only during a call. On
   * regain only the current ring resumes; the alert and connected cue stay stopped.
   */
  private val focusListener = AudioManager.OnAudioFocusChangeListener { change ->
    focusHeld = change == AudioManager.AUDIOFOCUS_GAIN
    interrupted = !focusHeld && communication
    if (!focusHeld) {
      tone?.stopTone()
      stopConnectedCue()
      runCatching { outgoingTrack?.pause() }
      runCatching { ringPlayer?.pause() }
      stopAlert()
    } else if (ringingSound) {
      if (ringingKind == "incoming") {
        runCatching { ringPlayer?.start() }
      } else if (ringingKind == "outgoing" || ringingKind == "connecting") {
        runCatching { outgoingTrack?.play() }
      } else {
        // Busy rings restart their pulse here; pulseTone returns at once for kinds it does not
        // pulse.
        pulseTone(ringRevision)
      }
    }
    changed()
  }
  /**
   * Only notifies; it is registered on the main-looper handler in init and unregistered in close.
   */
  private val devices = object : AudioDeviceCallback() {
    override fun onAudioDevicesAdded(added: Array<out AudioDeviceInfo>) = changed()
    override fun onAudioDevicesRemoved(removed: Array<out AudioDeviceInfo>) = changed()
  }
  /**
   * Counts beginAudio calls not yet matched by endAudio; together with ringLease it defines
   * communication.
   */
  private var leases = 0
  private var ringLease = false
  /**
   * Snapshots taken in activate and restored by deactivate only while ownsMode is true.
   */
  private var previousMode = AudioManager.MODE_NORMAL
  private var previousSpeaker = false
  private var ownsMode = false
  private var focus: AudioFocusRequest? = null
  private var focusHeld = false
  private var interrupted = false
  private var requestedRoute = "receiver"
  private var outgoingTrack: AudioTrack? = null
  private var ringPlayer: MediaPlayer? = null
  private var alertPlayer: MediaPlayer? = null
  private var tone: ToneGenerator? = null
  private var connectedTone: ToneGenerator? = null
  private var ringTask: Runnable? = null
  private var ringFinish: Runnable? = null
  private var alertFinish: Runnable? = null
  private var connectedToneFinish: Runnable? = null
  /**
   * stopRinging and stopAlert bump these; posted tasks and player listeners compare a captured
   * value and ignore themselves once it moves on.
   */
  private var ringRevision = 0
  private var alertRevision = 0
  /**
   * Lets ring ignore a repeat with identical arguments, e.g. two calls ring("outgoing", "", true,
   * false, "speaker") both give "outgoing::true:false:speaker", so the second returns early.
   */
  private var ringingSignature = ""
  private var ringingKind = ""
  private var ringingSound = false
  private var ringingUri = ""

  init {
    manager.registerAudioDeviceCallback(devices, handler)
  }

  /**
   * The lambda reads OutgoingRingback.pcm each time a ringback track is built.
   */
  constructor(context: Context, changed: () -> Unit) : this(
    context,
    changed,
    { OutgoingRingback.pcm },
  )

  /**
   * Uses the given samples for every ringback track.
   */
  constructor(context: Context, samples: ShortArray, changed: () -> Unit) : this(
    context,
    changed,
    { samples },
  )

  /**
   * Answering stops incoming ringing. The microphone flag is raised first and dropped on failure
   * only if no other lease holds it. When a ring lease already made the engine communicate,
   * activation is skipped and focus is only re-requested if lost. The lease is counted only after
   * success, so a throw leaves leases unchanged.
   */
  fun beginAudio(preferred: String) {
    require(preferred == "receiver" || preferred == "speaker")
    stopAlert()
    if (ringingKind == "incoming") {
      stopRinging()
    }
    AndroidRuntimeState.microphone(true)
    try {
      if (!communication) {
        activate(preferred)
      } else if (!focusHeld) {
        if (!requestFocus(call = true)) {
          throw IllegalStateException("Звук занят другим приложением. Завершите другой звонок и повторите попытку.")
        }
        interrupted = false
        changed()
      }
    } catch (error: Throwable) {
      if (leases == 0) AndroidRuntimeState.microphone(false)
      throw error
    }
    leases++
  }

  /**
   * leases never drops below zero; deactivate returns early while another lease or the ring lease
   * remains.
   */
  fun endAudio() {
    if (leases > 0) leases--
    if (leases == 0) AndroidRuntimeState.microphone(false)
    deactivate()
  }

  /**
   * Plays only with a lease and uninterrupted focus. The tone lasts 180 ms at volume 22 and the
   * generator is released 350 ms later by a posted task; a failure releases it at once.
   */
  internal fun playConnectedCue() {
    if (!connectedCueAudioReady) return
    stopConnectedCue()
    try {
      val generator = ToneGenerator(AudioManager.STREAM_VOICE_CALL, 22)
      connectedTone = generator
      generator.startTone(ToneGenerator.TONE_PROP_ACK, 180)
      val finish = Runnable { stopConnectedCue() }
      connectedToneFinish = finish
      handler.postDelayed(finish, 350)
    } catch (error: Throwable) {
      stopConnectedCue()
    }
  }

  /**
   * Needs an active call lease or ring lease; route throws if the device is gone or the switch
   * fails.
   */
  fun select(id: String): Map<String, Any?> {
    if (!communication) throw IllegalStateException("Дождитесь соединения со звуком собеседника.")
    route(id)
    return outputs()
  }

  /**
   * The selected id comes from the outgoing track's preferred device first, then the system
   * communication device on API 31+, then the legacy speaker and SCO flags, and finally
   * requestedRoute. picker is always false.
   */
  fun outputs(): Map<String, Any?> {
    val devices = available()
    val selected = outgoingTrack?.preferredDevice?.let(::id) ?: run {
      if (Build.VERSION.SDK_INT >= 31) {
        manager.communicationDevice?.let(::id)
      } else if (manager.isSpeakerphoneOn) {
        "speaker"
      } else if (manager.isBluetoothScoOn) {
        devices.firstOrNull(::isBluetooth)?.let(::id)
      } else {
        // On older APIs without speaker or SCO, the first wired or USB device counts as selected,
        // else the earpiece.
        devices.firstOrNull { isExternal(it) && !isBluetooth(it) }?.let(::id) ?: "receiver"
      }
    }
    return buildMap<String, Any?> {
      put("supported", devices.isNotEmpty())
      put("picker", false)
      put("selected", selected ?: requestedRoute)
      put("devices", devices.map {
        mapOf(
          "id" to id(it),
          "label" to label(it),
          "kind" to when (it.type) {
            AudioDeviceInfo.TYPE_BUILTIN_EARPIECE -> "receiver"
            AudioDeviceInfo.TYPE_BUILTIN_SPEAKER -> "speaker"
            else -> "other"
          },
        )
      })
      // Set by the focus listener after a loss during a call and cleared by activate, beginAudio
      // and deactivate.
      if (interrupted) put("notice", "Звук разговора приостановлен системой.")
    }
  }

  fun playAlert(uri: String): Boolean = playAlertFile(uri, null)

  /**
   * Only "message" and "sent" play; "sent" uses gain 0.4. Passing currentCall takes the in-call
   * path at 0.28 × gain, so a sent sound in a call plays at 0.112.
   */
  fun playMessageAlert(uri: String, kind: String, currentCall: () -> Boolean): Boolean {
    if (kind != "message" && kind != "sent") return false
    return playAlertFile(uri, currentCall, if (kind == "sent") 0.4f else 1f)
  }

  fun playSentAlert(uri: String): Boolean = playAlertFile(uri, null, 0.4f)

  /**
   * An empty kind only stops the current ring.
   */
  fun ring(kind: String, uri: String, sound: Boolean, vibration: Boolean, preferred: String) {
    require(kind == "" || kind == "incoming" || kind == "outgoing" || kind == "connecting" || kind == "busy")
    val signature = "$kind:$uri:$sound:$vibration:$preferred"
    if (signature == ringingSignature) return
    // Runs before state is recorded, so it bumps ringRevision and may give up the previous ring
    // lease.
    stopRinging()
    if (kind.isEmpty()) return
    ringingSignature = signature
    ringingKind = kind
    ringingSound = sound
    ringingUri = uri
    stopAlert()
    // Captured after stopRinging's bump, so only this ring's tasks and listeners match it.
    val revision = ringRevision
    if (kind == "incoming") {
      if (vibration && vibrator.hasVibrator()) {
        // Waveform timings alternate off/on: wait 0, buzz 180 ms, pause 120, buzz 180, pause 2000;
        // repeat index 0 loops it until vibrator.cancel.
        vibrator.vibrate(VibrationEffect.createWaveform(longArrayOf(0, 180, 120, 180, 2000), 0))
      }
      // Incoming rings take ringtone focus without communication mode or a ring lease, and stay
      // silent when call audio is already active or focus is denied; vibration still runs.
      if (sound && !communication && requestFocus(call = false)) {
        startIncoming(uri, revision)
      }
      return
    }
    // A silent non-incoming ring only records its state.
    if (sound) {
      try {
        if (!communication) activate(preferred)
        else if (!focusHeld && !requestFocus(call = true)) {
          throw IllegalStateException("Звук занят другим приложением. Завершите другой звонок и повторите попытку.")
        }
      } catch (error: Throwable) {
        // Clearing the signature lets an identical retry run instead of returning early.
        ringingSignature = ""
        if (leases == 0) AndroidRuntimeState.microphone(false)
        throw error
      }
      // Set after activation succeeds, so stopRinging knows to call deactivate.
      ringLease = true
      try {
        if (kind == "outgoing" || kind == "connecting") startOutgoingTrack(kind == "connecting")
        else {
          tone = ToneGenerator(AudioManager.STREAM_VOICE_CALL, 45)
          pulseTone(revision)
        }
      } catch (error: Throwable) {
        stopRinging()
        throw error
      }
      // Busy ends itself after 2500 ms unless a newer ring has bumped the revision.
      if (kind == "busy") {
        val finish = Runnable { if (revision == ringRevision) stopRinging() }
        ringFinish = finish
        handler.postDelayed(finish, 2500)
      }
    }
  }

  fun stopRinging() {
    // The bump invalidates pending pulses, the busy finish task and the incoming player's prepared
    // listener.
    ringRevision++
    ringingSignature = ""
    ringingKind = ""
    ringingSound = false
    ringingUri = ""
    ringTask?.let(handler::removeCallbacks)
    ringTask = null
    ringFinish?.let(handler::removeCallbacks)
    ringFinish = null
    outgoingTrack?.let {
      outgoingTrack = null
      runCatching { it.stop() }
      runCatching { it.release() }
    }
    ringPlayer?.let {
      ringPlayer = null
      runCatching { it.stop() }
      runCatching { it.release() }
    }
    tone?.stopTone()
    tone?.release()
    tone = null
    vibrator.cancel()
    val hadLease = ringLease
    ringLease = false
    // With a ring lease, deactivate undoes activation unless a call lease remains. Otherwise,
    // outside a call, only the ringtone focus from an incoming ring is dropped; during a call
    // focus is kept.
    if (hadLease) deactivate() else if (!communication) abandonFocus()
  }

  fun stopAlert() {
    alertRevision++
    alertFinish?.let(handler::removeCallbacks)
    alertFinish = null
    alertPlayer?.let {
      alertPlayer = null
      runCatching { it.stop() }
      runCatching { it.release() }
    }
  }

  /**
   * Forces leases to zero so deactivate can restore the mode, then stops device notifications.
   */
  fun close() {
    stopRinging()
    stopAlert()
    stopConnectedCue()
    leases = 0
    AndroidRuntimeState.microphone(false)
    deactivate()
    manager.unregisterAudioDeviceCallback(devices)
  }

  private fun activate(preferred: String) {
    // Snapshots are taken before any change so deactivate can restore them.
    val snapshotMode = manager.mode
    val snapshotSpeaker = manager.isSpeakerphoneOn
    previousMode = snapshotMode
    previousSpeaker = snapshotSpeaker
    // With the receiver preferred and a Bluetooth route already active, routing is skipped to keep
    // that route; a failing query counts as not Bluetooth.
    val routePreservedByLegacyBluetooth = preferred == "receiver" && runCatching {
      if (Build.VERSION.SDK_INT >= 31) manager.communicationDevice?.let(::isBluetooth) ?: false
      else manager.isBluetoothScoOn
    }.getOrDefault(false)
    requestedRoute = preferred
    // Focus is requested before the mode changes, so a denial leaves the mode untouched.
    if (!requestFocus(call = true)) {
      throw IllegalStateException("Звук занят другим приложением. Завершите другой звонок и повторите попытку.")
    }
    try {
      manager.mode = AudioManager.MODE_IN_COMMUNICATION
      ownsMode = true
      if (!routePreservedByLegacyBluetooth) {
        // A connected external device takes precedence over the preferred built-in route.
        val current = available().firstOrNull(::isExternal)?.let(::id) ?: preferred
        route(current)
      }
      interrupted = false
      changed()
    } catch (error: Throwable) {
      abandonFocus()
      if (manager.mode == AudioManager.MODE_IN_COMMUNICATION) manager.mode = previousMode
      ownsMode = false
      throw error
    }
  }

  /**
   * Returns while any lease is held. Without ownsMode nothing was changed, so only the alert and
   * cue are stopped. The mode is restored only if still MODE_IN_COMMUNICATION, leaving a mode set
   * elsewhere alone.
   */
  private fun deactivate() {
    if (communication) return
    stopAlert()
    stopConnectedCue()
    if (!ownsMode) return
    if (Build.VERSION.SDK_INT >= 31) manager.clearCommunicationDevice()
    else {
      manager.stopBluetoothSco()
      manager.isBluetoothScoOn = false
      manager.isSpeakerphoneOn = previousSpeaker
    }
    if (manager.mode == AudioManager.MODE_IN_COMMUNICATION) manager.mode = previousMode
    abandonFocus()
    ownsMode = false
    interrupted = false
    changed()
  }

  // Loops the incoming ringtone, falling back to the bundled ringtone when no uri is given.
  private fun startIncoming(uri: String, revision: Int) {
    val player = MediaPlayer()
    try {
      player.setAudioAttributes(AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE).setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build())
      val source = if (uri.isNotBlank()) Uri.parse(uri) else GlimCallRingtone.uri(context)
      player.setDataSource(context, source)
      player.isLooping = true
      // Starts only if still the current ring with sound and focus; otherwise it stays prepared
      // and the focus listener starts it on regain.
      player.setOnPreparedListener {
        if (revision == ringRevision && ringPlayer === it && ringingSound && focusHeld) it.start()
      }
      // Returning true marks the error handled; a stale player is left alone.
      player.setOnErrorListener { errored, _, _ ->
        if (ringPlayer === errored) {
          ringPlayer = null
          runCatching { errored.release() }
        }
        true
      }
      ringPlayer = player
      player.prepareAsync()
    } catch (error: Throwable) {
      if (ringPlayer === player) ringPlayer = null
      runCatching { player.release() }
      // A custom ringtone that cannot be opened falls back to the bundled ringtone.
      if (uri.isNotBlank()) startIncoming("", revision)
    }
  }

  private fun startOutgoingTrack(connecting: Boolean = false) {
    // A static track loops either the connecting cue or the supplied ringback PCM.
    val pcm = if (connecting) OutgoingRingback.connectingPcm else ringbackPcm()
    // 48 kHz mono 16-bit with the buffer sized to the samples, e.g. 48000 samples give 96000
    // bytes, one second per loop.
    val format = AudioFormat.Builder()
      .setSampleRate(48000)
      .setChannelMask(AudioFormat.CHANNEL_OUT_MONO)
      .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
      .build()
    val track = AudioTrack.Builder()
      .setAudioAttributes(callAttributes)
      .setAudioFormat(format)
      .setTransferMode(AudioTrack.MODE_STATIC)
      .setBufferSizeInBytes(pcm.size * Short.SIZE_BYTES)
      .build()
    // Stored before the checks so a throw reaches ring's catch, whose stopRinging releases this
    // track.
    outgoingTrack = track
    // A preferred device is set only when requestedRoute names an available device.
    available().firstOrNull { id(it) == requestedRoute }?.let {
      if (!track.setPreferredDevice(it)) throw IllegalStateException("Не удалось выбрать динамик для гудков.")
    }
    val written = track.write(pcm, 0, pcm.size)
    if (written != pcm.size) throw IllegalStateException("Не удалось подготовить гудки.")
    // Loop count -1 repeats from frame 0 to the end without limit.
    if (track.state != AudioTrack.STATE_INITIALIZED || track.setLoopPoints(0, pcm.size, -1) != AudioTrack.SUCCESS) {
      throw IllegalStateException("Не удалось подготовить гудки.")
    }
    track.setVolume(1f)
    // Without focus the track waits; the focus listener plays it on regain.
    if (focusHeld) track.play()
  }

  // Repeats the ringing or busy tone until the ringing state changes.
  private fun pulseTone(revision: Int) {
    ringTask?.let(handler::removeCallbacks)
    ringTask = null
    // A stale revision, lost sound or a kind other than outgoing or busy ends the loop.
    if (revision != ringRevision || !ringingSound || (ringingKind != "outgoing" && ringingKind != "busy")) return
    // Busy sounds 350 ms every 700 ms; outgoing sounds 1000 ms every 5000 ms. While focus is lost
    // the loop keeps running silently.
    if (focusHeld) tone?.startTone(if (ringingKind == "busy") ToneGenerator.TONE_SUP_BUSY else ToneGenerator.TONE_SUP_RINGTONE, if (ringingKind == "busy") 350 else 1000)
    val task = Runnable { pulseTone(revision) }
    ringTask = task
    handler.postDelayed(task, if (ringingKind == "busy") 700L else 5000L)
  }

  private fun playAlertFile(uri: String, currentCall: (() -> Boolean)?, gain: Float = 1f): Boolean {
    stopAlert()
    val transient = currentCall != null
    // Evaluated before starting and again once prepared, since the call or ringer state can change
    // during async preparation.
    val gate = {
      if (transient) messageCallAudioReady && runCatching { currentCall!!() }.getOrDefault(false)
      else ringingKind.isEmpty() && !communication && foregroundAlertAllowed()
    }
    if (uri.isBlank() || !gate()) return false
    val parsed = Uri.parse(uri)
    // In-call sounds accept only file and android.resource URIs.
    if (transient && parsed.scheme !in listOf("file", "android.resource")) return false
    val revision = alertRevision
    val player = MediaPlayer()
    // In-call sounds use the voice communication usage at 0.28 × gain; others use media usage at
    // full gain.
    val usage = if (transient) AudioAttributes.USAGE_VOICE_COMMUNICATION else AudioAttributes.USAGE_MEDIA
    try {
      player.setAudioAttributes(AudioAttributes.Builder().setUsage(usage).setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build())
      val volume = if (transient) 0.28f * gain else gain
      player.setVolume(volume, volume)
      player.setDataSource(context, parsed)
      player.setOnPreparedListener {
        if (revision == alertRevision && alertPlayer === it) {
          if (gate()) it.start() else stopAlert()
        } else runCatching { it.release() }
      }
      player.setOnCompletionListener { if (alertPlayer === it) stopAlert() }
      player.setOnErrorListener { errored, _, _ ->
        if (alertPlayer === errored) stopAlert()
        true
      }
      alertPlayer = player
      val finish = Runnable { if (revision == alertRevision) stopAlert() }
      alertFinish = finish
      // Caps any alert at 10 seconds.
      handler.postDelayed(finish, 10000)
      player.prepareAsync()
      return true
    } catch (error: Throwable) {
      if (alertPlayer === player) stopAlert() else runCatching { player.release() }
      return false
    }
  }

  /**
   * Requires normal mode and ringer, audible notification and music streams and no Do Not Disturb
   * filter; any exception yields false.
   */
  private fun foregroundAlertAllowed(): Boolean = runCatching {
    val notifications = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
    manager.mode == AudioManager.MODE_NORMAL && manager.ringerMode == AudioManager.RINGER_MODE_NORMAL && manager.getStreamVolume(AudioManager.STREAM_NOTIFICATION) > 0 && manager.getStreamVolume(AudioManager.STREAM_MUSIC) > 0 && notifications.currentInterruptionFilter == NotificationManager.INTERRUPTION_FILTER_ALL
  }.getOrDefault(false)

  // True while a call lease holds uninterrupted audio focus.
  internal val connectedCueAudioReady: Boolean
    get() = leases > 0 && focusHeld && !interrupted

  // Message sounds during a call need no active ringing, a normal ringer and audible streams.
  internal val messageCallAudioReady: Boolean
    get() = connectedCueAudioReady && ringingKind.isEmpty() &&
      runCatching { val notifications = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager; manager.mode == AudioManager.MODE_IN_COMMUNICATION && manager.ringerMode == AudioManager.RINGER_MODE_NORMAL && manager.getStreamVolume(AudioManager.STREAM_NOTIFICATION) > 0 && manager.getStreamVolume(AudioManager.STREAM_VOICE_CALL) > 0 && notifications.currentInterruptionFilter == NotificationManager.INTERRUPTION_FILTER_ALL }.getOrDefault(false)

  // Recording is allowed only while no call audio or ringing is active.
  internal val recordingAllowed: Boolean get() = !communication && ringingKind.isEmpty()

  private fun stopConnectedCue() {
    connectedToneFinish?.let(handler::removeCallbacks)
    connectedToneFinish = null
    connectedTone?.let {
      connectedTone = null
      runCatching { it.stopTone() }
      runCatching { it.release() }
    }
  }

  private fun requestFocus(call: Boolean): Boolean {
    // Drops the previous request first so at most one request is held.
    abandonFocus()
    val attributes = if (call) callAttributes else AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE).setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build()
    // Transient gain without delayed grant: focusHeld is true only when granted immediately.
    val request = AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT)
      .setAudioAttributes(attributes)
      .setOnAudioFocusChangeListener(focusListener, handler)
      .setAcceptsDelayedFocusGain(false)
      .build()
    focus = request
    focusHeld = manager.requestAudioFocus(request) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED
    return focusHeld
  }

  private fun abandonFocus() {
    focus?.let(manager::abandonAudioFocusRequest)
    focus = null
    focusHeld = false
  }

  private fun route(requested: String) {
    val devices = available()
    // A missing receiver falls back to the speaker.
    val target = devices.firstOrNull { id(it) == requested } ?: (if (requested == "receiver") devices.firstOrNull { id(it) == "speaker" } else null)
      ?: throw IllegalArgumentException("Аудиоустройство недоступно. Проверьте подключение наушников и повторите попытку.")
    if (Build.VERSION.SDK_INT >= 31) {
      if (!manager.setCommunicationDevice(target)) throw IllegalStateException("Не удалось переключить звук. Повторите попытку.")
    } else {
      // Below API 31 routing uses the speakerphone flag and SCO state instead of a communication
      // device.
      manager.isSpeakerphoneOn = id(target) == "speaker"
      if (isBluetooth(target)) {
        manager.startBluetoothSco()
        manager.isBluetoothScoOn = true
      } else {
        manager.stopBluetoothSco()
        manager.isBluetoothScoOn = false
      }
    }
    // Records the id actually used, so after the fallback above it is "speaker".
    requestedRoute = id(target)
    changed()
    // Moves the playing ringback to the new device too.
    outgoingTrack?.let {
      if (!it.setPreferredDevice(target)) throw IllegalStateException("Не удалось переключить звук. Повторите попытку.")
    }
  }

  private val communication: Boolean get() = leases > 0 || ringLease

  /**
   * Below API 31 no runtime permission is checked.
   */
  private fun bluetoothGranted() = Build.VERSION.SDK_INT < 31 || context.checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED
  /**
   * Lists only earpiece, speaker and external devices, dropping Bluetooth without permission; any
   * exception gives an empty list, so outputs reports unsupported and route throws.
   */
  private fun available(): List<AudioDeviceInfo> = runCatching {
    (if (Build.VERSION.SDK_INT >= 31) manager.availableCommunicationDevices else manager.getDevices(AudioManager.GET_DEVICES_OUTPUTS).toList()).filter { it.type == AudioDeviceInfo.TYPE_BUILTIN_EARPIECE || it.type == AudioDeviceInfo.TYPE_BUILTIN_SPEAKER || isExternal(it) }.filterNot { isBluetooth(it) && !bluetoothGranted() }
  }.getOrDefault(emptyList())
  private fun isExternal(device: AudioDeviceInfo) = listOf(AudioDeviceInfo.TYPE_WIRED_HEADSET, AudioDeviceInfo.TYPE_WIRED_HEADPHONES, AudioDeviceInfo.TYPE_USB_HEADSET, AudioDeviceInfo.TYPE_USB_DEVICE).contains(device.type) || isBluetooth(device)
  /**
   * BLE headset and speaker types count only on API 31+.
   */
  private fun isBluetooth(device: AudioDeviceInfo) = device.type == AudioDeviceInfo.TYPE_BLUETOOTH_SCO || (Build.VERSION.SDK_INT >= 31 && (device.type == AudioDeviceInfo.TYPE_BLE_HEADSET || device.type == AudioDeviceInfo.TYPE_BLE_SPEAKER))
  /**
   * Built-ins get fixed ids; other devices get "device:" plus the system device id, e.g.
   * "device:17".
   */
  private fun id(device: AudioDeviceInfo) = when (device.type) {
    AudioDeviceInfo.TYPE_BUILTIN_EARPIECE -> "receiver"
    AudioDeviceInfo.TYPE_BUILTIN_SPEAKER -> "speaker"
    else -> "device:${device.id}"
  }
  /**
   * Every external device is labeled by class only, Bluetooth or headphones, not by product name.
   */
  private fun label(device: AudioDeviceInfo) = when (device.type) {
    AudioDeviceInfo.TYPE_BUILTIN_EARPIECE -> "Разговорный динамик"
    AudioDeviceInfo.TYPE_BUILTIN_SPEAKER -> "Громкая связь"
    else -> if (isBluetooth(device)) "Bluetooth" else "Наушники"
  }
}
