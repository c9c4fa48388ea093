/*
 * Exposes a secure messaging store to JavaScript as an Expo native module. Every async function
 * passes its arguments unchanged to the GlimSecureStore method of the same name through
 * usingStore, so all calls share one lifetime holder instead of each opening its own store. The
 * store is built from the React context and bound to a SQLite file under the no-backup files
 * directory. Destroying the module closes the holder.
 */
package app.dalderen.securemessaging

import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition
import java.io.File

class GlimSecureMessagingModule : Module() {
  /**
   * A single holder per module instance, used by every async function below and closed only in
   * OnDestroy.
   */
  private val lifetime = GlimSecureStoreLifetime<GlimSecureStore>()

  // The lifetime opens the store on demand and keys it by the database file identity.
  private fun <T> usingStore(work: (GlimSecureStore) -> T): T =
    lifetime.withStore({ createStore(this) }, { databaseIdentity(this) }, work)

  override fun definition() = ModuleDefinition {
    Name("GlimSecureMessaging")
    // Closing here ties the store's lifetime to the module's, so the database is not left open
    // after the module is torn down.
    OnDestroy {
      lifetime.close()
    }

    AsyncFunction("beginInstance") { owner: String, recovery: Boolean ->
      usingStore { it.beginInstance(owner, recovery).toString() }
    }

    AsyncFunction("status") { owner: String ->
      usingStore { it.status(owner)?.toString() }
    }

    // The trust anchor, delivery coordinate and recovery guard are nullable and reach the store as
    // null when absent; the store alone decides what null means.
    AsyncFunction("execute") { owner: String, instance: String, expectedRevision: Long, command: String, trust: String?, delivery: String?, recovery: String? ->
      usingStore {
        it.execute(owner, instance, expectedRevision, command, trust, delivery, recovery).toString()
      }
    }

    AsyncFunction("advanceCursor") { owner: String, instance: String, room: String, expected: Long, through: Long ->
      usingStore { it.advanceCursor(owner, instance, room, expected, through).toString() }
    }

    AsyncFunction("beginChallenge") { owner: String, instance: String, peer: String ->
      usingStore { it.beginChallenge(owner, instance, peer).toString() }
    }

    AsyncFunction("pending") { owner: String, instance: String, inbox: Boolean, room: String? ->
      usingStore { it.pending(owner, instance, inbox, room).toString() }
    }

    AsyncFunction("acknowledge") { owner: String, instance: String, id: String, inbox: Boolean, disposition: String ->
      usingStore { it.acknowledge(owner, instance, id, inbox, disposition) }
    }

    AsyncFunction("recoverable") { owner: String, instance: String, room: String? ->
      usingStore { it.recoverable(owner, instance, room).toString() }
    }

    AsyncFunction("recoveryArchive") { owner: String, instance: String ->
      usingStore { it.recoveryArchive(owner, instance).toString() }
    }

    AsyncFunction("acknowledgeRecoveryArchive") { owner: String, instance: String, id: String ->
      usingStore { it.acknowledgeRecoveryArchive(owner, instance, id) }
    }

    AsyncFunction("cancelRecovery") { owner: String, instance: String, revision: Long, input: String ->
      usingStore { it.cancelRecovery(owner, instance, revision, input).toString() }
    }

    AsyncFunction("retire") { owner: String ->
      usingStore { it.retire(owner) }
    }
  }

  companion object {
    /**
     * requireNotNull throws when the React context is gone, so the call fails instead of building
     * a store without a context.
     */
    private fun createStore(module: GlimSecureMessagingModule): GlimSecureStore {
      return GlimSecureStore(requireNotNull(module.appContext.reactContext))
    }

    /**
     * The identity is derived from the database file's path under noBackupFilesDir, the same
     * directory layout the store is expected to open.
     */
    private fun databaseIdentity(module: GlimSecureMessagingModule): String? {
      val context = requireNotNull(module.appContext.reactContext)
      return secureDatabaseFileIdentity(
        File(context.noBackupFilesDir, "glim-secure-v3/secure-v3.sqlite")
      )
    }
  }
}
