/*
 * Exposes a share-job store to JavaScript as the module "GlimSystemShare", building a fresh
 * GlimShareStore on each call and returning plain values or JSON text. Part reads first load the
 * job's "job.json" and check the index against its file manifest before opening the per-part file.
 */
package app.dalderen.accountcrypto

import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition
import org.json.JSONArray

class GlimShareBridgeModule : Module() {
  /**
   * Throws if the React context is absent; nothing is cached between calls.
   */
  private fun store(): GlimShareStore = GlimShareStore(requireNotNull(appContext.reactContext))

  override fun definition() = ModuleDefinition {
    Name("GlimSystemShare")
    AsyncFunction("setContext") { accountId: String? ->
      store().setContext(accountId)
    }
    AsyncFunction("setAvatars") { accountId: String, avatarsJson: String ->
      store().setAvatars(accountId, avatarsJson)
    }
    AsyncFunction("jobs") { accountId: String ->
      JSONArray(store().jobs(accountId)).toString()
    }
    AsyncFunction("readPart") { accountId: String, jobId: String, chunkIndex: Int ->
      val store = store()
      val job = store.read(accountId, jobId, "job.json")
      val manifest = job?.optJSONObject("file") ?: throw IllegalArgumentException("Required value was null.")
      // With three parts, only indices 0 to 2 pass; otherwise require throws
      // IllegalArgumentException.
      require(chunkIndex >= 0 && chunkIndex < GlimShareStore.fileParts(manifest))
      // Null when that part file is absent.
      store.read(accountId, jobId, "source-$chunkIndex.json")?.getString("base64")
    }
    AsyncFunction("wirePart") { accountId: String, jobId: String, chunkIndex: Int ->
      val store = store()
      val job = store.read(accountId, jobId, "job.json")
      val manifest = job?.optJSONObject("file") ?: throw IllegalArgumentException("Required value was null.")
      require(chunkIndex >= 0 && chunkIndex < GlimShareStore.fileParts(manifest))
      // Returns the whole wire object as JSON text rather than one field.
      store.read(accountId, jobId, "wire-$chunkIndex.json")?.toString()
    }
    AsyncFunction("remove") { accountId: String, jobId: String ->
      store().remove(accountId, jobId)
    }
  }
}
