package app.dalderen.accountcrypto

import android.app.Activity
import org.json.JSONObject

class GlimShareActivity : Activity() {

  private lateinit var store: GlimShareStore
  private var owner: String = ""

  internal val windowState = GlimShareWindowState()
  internal val operationPage: ThreadLocal<Int>

  @Volatile internal var alive = false
  internal val uploadLease: ThreadLocal<GlimShareUploadRun.Lease>

  private fun personalUploadJob(id: String): JSONObject {
    require(id.matches(Regex("[a-f0-9]{32}")))
    val job = checkNotNull(store.read(owner, id, "job.json")) { "UNKNOWN_SHARE_JOB" }
    // Version must be numeric 1 and the job the current owner's.
    require(job.opt("v") is Number && job.getDouble("v") == 1.0 && job.optString("owner") == owner)
    require(job.optString("id") == id && job.optString("wireId") == id)
    val target = job.getJSONObject("target")
    val targetId = target.getString("id")
    // Target must be another peer: 64 lowercase hex characters, not all zero.
    require(target.optString("kind") == "peer" && targetId != owner && Regex("[a-f0-9]{64}").matches(targetId) && targetId.any { it != '0' })
    require(job.optJSONObject("file") != null)
    active()
    return job
  }

  // Fails when the upload lease, the activity or the window page of the current operation is no longer valid.
  internal fun preparationAlive() {
    uploadLease.get()?.let { lease ->
      lease.check()
    }
    check(alive && !Thread.currentThread().isInterrupted)
    operationPage.get()?.let { page ->
      check(windowState.accepts(page))
    }
  }

  private fun prepareImageForShare(id: String, uri: String, options: Map<String, Any>): Map<String, Any> {
    active()
    return try {
      // Lets the preparer abort mid-way on a dead lease, closed activity, interrupt or stale
      // window page.
      val result = getMediaPreparer().image(id, uri, options) { preparationAlive() }
      active()
      result
    } catch (exception: Throwable) {
      // Any failure, including the liveness check, cancels this id's preparation before
      // rethrowing.
      getMediaPreparer().cancel(id)
      throw exception
    }
  }

}
