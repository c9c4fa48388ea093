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

    AsyncFunction("beginInstance") { accountId: String, protectChats: Boolean ->
      usingStore { it.beginInstance(accountId, protectChats) }
    }

    AsyncFunction("status") { accountId: String ->
      usingStore { it.status(accountId) }
    }

    // The challenge proof, signature and payload are nullable and reach the store as null when
    // absent; the store alone decides what null means.
    AsyncFunction("execute") { instanceId: String, cursor: String, challengeCreatedAt: Long, challengeId: String, challengeProof: String?, signature: String?, requestPayload: String? ->
      usingStore {
        it.execute(instanceId, cursor, challengeCreatedAt, challengeId, challengeProof, signature, requestPayload)
      }
    }

    AsyncFunction("advanceCursor") { instanceId: String, oldCursor: String, newCursor: String, generation: Long, expectedGeneration: Long ->
      usingStore { it.advanceCursor(instanceId, oldCursor, newCursor, generation, expectedGeneration) }
    }

    AsyncFunction("beginChallenge") { instanceId: String, challengeId: String, challengeType: String ->
      usingStore { it.beginChallenge(instanceId, challengeId, challengeType) }
    }

    AsyncFunction("pending") { instanceId: String, cursor: String, genesis: Boolean, publicIdentity: String? ->
      usingStore { it.pending(instanceId, cursor, genesis, publicIdentity) }
    }

    AsyncFunction("acknowledge") { instanceId: String, challengeId: String, cursor: String, succeeded: Boolean, watermark: String ->
      usingStore { it.acknowledge(instanceId, challengeId, cursor, succeeded, watermark) }
    }

    AsyncFunction("recoverable") { instanceId: String, accountId: String, cursor: String? ->
      usingStore { it.recoverable(instanceId, accountId, cursor) }
    }

    AsyncFunction("recoveryArchive") { instanceId: String, challengeId: String ->
      usingStore { it.recoveryArchive(instanceId, challengeId) }
    }

    AsyncFunction("acknowledgeRecoveryArchive") { instanceId: String, challengeId: String, archiveId: String ->
      usingStore { it.acknowledgeRecoveryArchive(instanceId, challengeId, archiveId) }
    }

    AsyncFunction("cancelRecovery") { instanceId: String, challengeId: String, challengeCreatedAt: Long, challengeProof: String ->
      usingStore { it.cancelRecovery(instanceId, challengeId, challengeCreatedAt, challengeProof) }
    }

    AsyncFunction("retire") { instanceId: String ->
      usingStore { it.retire(instanceId) }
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
    private fun databaseIdentity(module: GlimSecureMessagingModule): String {
      val context = requireNotNull(module.appContext.reactContext)
      return secureDatabaseFileIdentity(
        File(context.noBackupFilesDir, "glim-secure-v3/secure-v3.sqlite")
      )
    }
  }
}
