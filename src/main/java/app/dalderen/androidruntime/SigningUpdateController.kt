package app.dalderen.androidruntime

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.provider.Settings
import android.util.Base64
import androidx.core.content.IntentCompat
import java.io.ByteArrayInputStream
import java.io.File
import java.io.IOException
import java.security.MessageDigest
import java.security.cert.CertificateFactory
import java.security.cert.X509Certificate
import kotlin.coroutines.cancellation.CancellationException
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.job
import kotlinx.coroutines.withContext
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * The signing migration: check fetches the signed envelope from the update source (the setting "source" in the
 * preferences "glim-signing-update"), prepare downloads and checks the final APK, install hands it to a
 * PackageInstaller session. State lives on the main thread; each change is published to the bound listener.
 */
class SigningUpdateController private constructor(val context: Context) {
  val inspector = SigningStateInspector(context)
  val plugin = "SvoiSigningUpdater"
  private val folder = File(context.noBackupFilesDir, "signing-update")
  val partial = File(folder, "final.apk.partial")
  val prepared = File(folder, "final.apk")
  private val client by lazy { OkHttpClient() }

  var sessionId: Int? = null
  var operation: String? = null
  var sessionRecovered = false
  var awaitingUserAction = false
  var phase = "idle"
  var errorCode: String? = null
  var requestUntil = 0L
  var preparedHash: String? = null
  var envelope: String? = null
  var confirmation: Intent? = null
  var progress = 0.0
  var revision = 0L
  var listener: ((Map<String, Any?>) -> Unit)? = null
  private var activity: (() -> Activity?)? = null
  private var running: Job? = null

  /** Binds the module's activity supplier and event listener; the returned call unbinds them. */
  fun bind(activity: () -> Activity?, listener: (Map<String, Any?>) -> Unit): () -> Unit {
    this.activity = activity
    this.listener = listener
    return {
      if (this.listener === listener) {
        this.listener = null
        this.activity = null
      }
    }
  }

  /** Going to the background cancels the running check, prepare or install. */
  fun background() {
    running?.cancel()
  }

  suspend fun getState(): Map<String, Any?> = withContext(Dispatchers.Main.immediate) { fields(inspector.installed()) }

  suspend fun getInstalledSigningState(): Map<String, Any> = inspector.installed().map()

  suspend fun check() = operate {
    resetAfterCheck()
    val installed = inspector.installed()
    val bytes = withContext(Dispatchers.IO) { fetch("envelope", 32769L) }
    SigningUpdateManifest.verify(bytes, trusted(installed), System.currentTimeMillis())
    storeEnvelope(bytes)
  }

  suspend fun prepare() = operate {
    val plan = transitionPlan(inspector.installed())
    withContext(Dispatchers.IO) { prepare(plan) }
  }

  /** Downloads the plan's final APK to [partial], checks it and promotes it to [prepared]; a prepared one is reused. */
  suspend fun prepare(plan: SigningUpdatePlan) {
    withContext(Dispatchers.Main.immediate, prepareStep1())
    if (preparedHash == plan.final.sha256 && prepared.isFile) {
      verifyPrepared(plan)
      return
    }
    updateRequire(folder.isDirectory || folder.mkdirs(), "APK_STORAGE")
    download(plan.final)
    withContext(Dispatchers.IO, prepareStep2(plan))
    withContext(Dispatchers.Main.immediate, prepareStep3(plan))
  }

  suspend fun install() = operate {
    if (phase == "error") resetAfterInstall()
    install2()
  }

  suspend fun openInstallPermission() = withContext(Dispatchers.Main.immediate) {
    idleActivity().startActivity(
        Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:${context.packageName}")))
  }

  fun fields(installed: InstalledSigningState): Map<String, Any?> =
      mapOf(
          "phase" to phase,
          "errorCode" to errorCode,
          "progress" to progress,
          "revision" to revision,
          "available" to (envelope != null),
          "prepared" to (preparedHash != null),
          "sessionId" to sessionId,
          "sessionRecovered" to sessionRecovered,
          "awaitingUserAction" to awaitingUserAction,
          "confirmationPending" to (confirmation != null),
          "canRequestInstalls" to context.packageManager.canRequestPackageInstalls(),
          "installed" to installed.map(),
      )

  fun publish() {
    revision += 1L
    listener?.invoke(fields(inspector.installed()))
  }

  /** The resumed main activity, which every user-visible step needs; in the background the step is refused. */
  fun idleActivity(): Activity = activity?.invoke() ?: throw SigningUpdateFailure("BACKGROUND_CANCELLED")

  /** The stored envelope verified again against the installed signer and the current time. */
  fun transitionPlan(installed: InstalledSigningState): SigningUpdatePlan {
    val bytes = envelope?.let { Base64.decode(it, Base64.NO_WRAP) } ?: ByteArray(0)
    return SigningUpdateManifest.verify(bytes, trusted(installed), System.currentTimeMillis())
  }

  fun verifyFile(file: File, artifact: SigningUpdateArtifact) {
    updateRequire(file.length() == artifact.bytes, "APK_SIZE")
    val digest = MessageDigest.getInstance("SHA-256")
    file.inputStream().use { input ->
      val buffer = ByteArray(64 * 1024)
      while (true) {
        val read = input.read(buffer)
        if (read < 0) break
        digest.update(buffer, 0, read)
      }
    }
    updateRequire(digest.digest().joinToString("") { "%02x".format(it.toInt() and 0xff) } == artifact.sha256, "APK_HASH")
  }

  fun openPending(intent: Intent) = startPendingInstall(intent)

  fun ownedSession(id: Int): PackageInstaller.SessionInfo? =
      if (sessionId == id) context.packageManager.packageInstaller.getSessionInfo(id) else null

  fun clearSession() {
    sessionId = null
    operation = null
    sessionRecovered = false
    awaitingUserAction = false
    confirmation = null
  }

  /** Abandons the session and the failed state, so the next step starts only when the user asks again. */
  fun abandonForExplicitRetry() {
    sessionId?.let { id -> runCatching { context.packageManager.packageInstaller.abandonSession(id) } }
    clearSession()
    SigningApprovalStore.take(plugin)
    partial.delete()
    errorCode = null
    phase = if (envelope != null) "available" else "idle"
  }

  /** The installer's status for this controller's operation: confirmation, success or failure. */
  fun handleIntent(intent: Intent) {
    if (operation == null || intent.getStringExtra("operation") != operation) return
    when (val status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE)) {
      PackageInstaller.STATUS_PENDING_USER_ACTION -> {
        val pending = IntentCompat.getParcelableExtra(intent, Intent.EXTRA_INTENT, Intent::class.java) ?: return
        awaitingUserAction = true
        confirmation = pending
        // Opened right away only while the user's install request is fresh; else the next install reopens it
        // (the installer holds the session now, so the next install's prepare is not refused).
        if (System.currentTimeMillis() <= requestUntil && runCatching { startPendingInstall(pending) }.isSuccess) return
        SigningApprovalStore.put(plugin, pending)
        sessionId = null
        publish()
      }
      PackageInstaller.STATUS_SUCCESS -> {
        clearSession()
        prepared.delete()
        preparedHash = null
        errorCode = null
        phase = "installed"
        publish()
      }
      else -> {
        clearSession()
        errorCode = if (status == PackageInstaller.STATUS_FAILURE_ABORTED) "INSTALL_ABORTED" else "INSTALL_FAILED"
        phase = "error"
        publish()
      }
    }
  }

  /** Runs one operation at a time on the main thread, records its failure, publishes, and returns the state. */
  private suspend fun operate(work: suspend () -> Unit): Map<String, Any?> =
      withContext(Dispatchers.Main.immediate) {
        val claimed = Ref.BooleanRef()
        try {
          coroutineScope {
            updateRequire(running == null, "INSTALL_IN_PROGRESS")
            running = coroutineContext.job
            claimed.element = true
            errorCode = null
            work()
          }
        } catch (failure: SigningUpdateFailure) {
          markUpdateFailure(claimed, failure)
          publish()
          throw failure
        } catch (cancelled: CancellationException) {
          ensureActive()
          markBackgroundCancelled(claimed)
          publish()
          throw SigningUpdateFailure("BACKGROUND_CANCELLED")
        } catch (failure: Exception) {
          markUpdaterFailed(claimed)
          publish()
          throw SigningUpdateFailure("UPDATER_FAILED").apply { initCause(failure) }
        } finally {
          if (claimed.element) running = null
        }
        fields(inspector.installed())
      }

  private fun trusted(installed: InstalledSigningState): X509Certificate =
      installed.certificate ?: throw SigningUpdateFailure("UNTRUSTED_SIGNER")

  private fun source(name: String): HttpUrl =
      context.getSharedPreferences("glim-signing-update", Context.MODE_PRIVATE).getString("source", null)
          ?.toHttpUrlOrNull()?.resolve(name) ?: throw IOException("No update source set")

  /** The named file of the update source, at most [limit] bytes of it. */
  private fun fetch(name: String, limit: Long): ByteArray =
      client.newCall(Request.Builder().url(source(name)).build()).execute().use { response ->
        if (!response.isSuccessful) throw IOException("HTTP ${response.code}")
        val body = requireNotNull(response.body).source()
        body.request(limit)
        body.buffer.readByteArray(minOf(limit, body.buffer.size))
      }

  private suspend fun download(artifact: SigningUpdateArtifact) {
    val count = Ref.LongRef()
    progress = 0.0
    withContext(Dispatchers.IO) {
      client.newCall(Request.Builder().url(source(artifact.file)).build()).execute().use { response ->
        if (!response.isSuccessful) throw IOException("HTTP ${response.code}")
        requireNotNull(response.body).byteStream().use { input ->
          partial.outputStream().use { output ->
            val buffer = ByteArray(64 * 1024)
            var reported = 0L
            while (true) {
              ensureActive()
              val read = input.read(buffer)
              if (read < 0) break
              count.element += read
              updateRequire(count.element <= artifact.bytes, "APK_SIZE")
              output.write(buffer, 0, read)
              // About a hundred progress events per download at most.
              if (count.element == artifact.bytes || count.element - reported >= artifact.bytes / 100) {
                reported = count.element
                withContext(Dispatchers.Main.immediate) { reportDownloadProgress(count, artifact.bytes) }
              }
            }
          }
        }
      }
    }
  }

  companion object {
    private var instance: SigningUpdateController? = null

    /** One controller for the application (a new application, as in tests, gets its own). */
    fun get(context: Context): SigningUpdateController =
        synchronized(this) {
          instance?.takeIf { it.context === context.applicationContext }
              ?: SigningUpdateController(context.applicationContext).also { instance = it }
        }

    /** A data URI of its own for each operation, so each session's status PendingIntent is distinct. */
    fun callbackData(op: String): Uri = Uri.parse("glim-signing-update://status/$op")
  }
}

/** The install's steps under the lease: record the session, write and commit it, recover its state on failure. */
internal fun install2Step4(controller: SigningUpdateController, id: Int, op: String): suspend () -> Unit =
    { controller.recordSession(id, op) }

internal fun install2Step5(
    installer: PackageInstaller,
    id: Int,
    plan: SigningUpdatePlan,
    controller: SigningUpdateController,
    op: String,
): suspend (SigningUpdateSessionLease) -> Unit = { lease -> runInstallSession(lease, installer, id, plan, controller, op) }

internal fun install2Step6(controller: SigningUpdateController, id: Int, op: String): suspend (Boolean) -> Unit =
    { released -> recoverSession(released, controller, id, op) }

/** Reads the installed package's signers: current certificates, rotation history, and the one certificate to trust. */
class SigningStateInspector(private val context: Context) {
  fun installed(): InstalledSigningState {
    val sdk = Build.VERSION.SDK_INT
    val name = context.packageName
    return try {
      check(sdk >= 28) { "Signing certificates need SDK 28" }
      val info = context.packageManager.getPackageInfo(name, PackageManager.GET_SIGNING_CERTIFICATES)
      val signing = info.signingInfo
      val current = signing?.apkContentsSigners.orEmpty().map { it.toByteArray() }
      val history =
          if (signing == null || signing.hasMultipleSigners()) emptyList()
          else signing.signingCertificateHistory.orEmpty().map { it.toByteArray() }
      val certificate =
          current.singleOrNull()?.let {
            CertificateFactory.getInstance("X.509").generateCertificate(ByteArrayInputStream(it)) as X509Certificate
          }
      val stage =
          when {
            certificate == null -> "unverifiable"
            history.size > 1 -> "rotated"
            else -> "original"
          }
      InstalledSigningState(
          stage, sdk, name, info.longVersionCode, info.versionName.orEmpty(),
          current.map(::signingDigest), history.map(::signingDigest), certificate,
          if (certificate == null) "signers: ${current.size}" else null)
    } catch (failure: Exception) {
      val reason = failure.message ?: failure.javaClass.simpleName
      InstalledSigningState("unavailable", sdk, name, 0L, "", emptyList(), emptyList(), null, reason)
    }
  }
}
