package app.dalderen.accountcrypto

import expo.modules.kotlin.Promise
import expo.modules.kotlin.functions.Queues
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition

/** Exposes account crypto primitives to JavaScript. */
class SvoiAccountCryptoModule : Module() {
  private val localWorker = LocalCryptoWorker()
  internal val localBox = LocalSecretBox()
  internal val mediaBox = MediaWireBox()
  /**
   * The cache directory is resolved only when the worker invokes this lambda, so construction does
   * not need a React context. A null context at that point throws IllegalArgumentException.
   */
  private val archiveWorker = ArchiveHistoryWorker { requireNotNull(appContext.reactContext).cacheDir }

  override fun definition() = ModuleDefinition {
    Name("SvoiAccountCrypto")

    // Both workers are closed when the module is destroyed, so work still pending on them is
    // handed to close.
    OnDestroy {
      localWorker.close()
      archiveWorker.close()
    }

    AsyncFunction("archiveOpen") { payload: String, accountId: String, requestId: String, generation: Double, passphrase: String, promise: Promise ->
      archiveWorker.open(
        payload,
        accountId,
        requestId,
        generation,
        passphrase,
        { result -> promise.resolve(result) },
        { code, error -> promise.reject(code, error?.message, error) },
      )
    }

    AsyncFunction("archiveAppend") { handle: String, sequence: Double, entryJson: String, promise: Promise ->
      archiveWorker.perform(
        handle,
        { result -> promise.resolve(result) },
        { code, error -> promise.reject(code, error?.message, error) },
      ) { session -> session.append(sequence, entryJson) }
    }

    AsyncFunction("archiveAuthenticate") { handle: String, promise: Promise ->
      archiveWorker.perform(
        handle,
        { result -> promise.resolve(result) },
        { code, error -> promise.reject(code, error?.message, error) },
      ) { session -> session.authenticate() }
    }

    AsyncFunction("archiveRead") { handle: String, maxEntries: Double, promise: Promise ->
      archiveWorker.perform(
        handle,
        { result -> promise.resolve(result) },
        { code, error -> promise.reject(code, error?.message, error) },
      ) { session -> session.read(maxEntries.toInt()) }
    }

    AsyncFunction("archiveClose") { handle: String, promise: Promise ->
      archiveWorker.close(
        handle,
        { result -> promise.resolve(result) },
        { code, error -> promise.reject(code, error?.message, error) },
      )
    }.runOnQueue(Queues.MAIN)

    AsyncFunction("localEncrypt") { keyHash: String, plaintext: String, requestId: String, promise: Promise ->
      localWorker.submit(
        requestId = requestId,
        retainedBytes = plaintext.length.toLong() * 2L + keyHash.length.toLong() * 2L + 64L,
        work = { cancellation -> localBox.seal(keyHash, plaintext, cancellation) },
        resolve = { result -> promise.resolve(result) },
        reject = { code, error -> promise.reject(code, error?.message, error) },
      )
    }

    AsyncFunction("localDecrypt") { keyHash: String, wire: String, requestId: String, promise: Promise ->
      localWorker.submit(
        requestId = requestId,
        retainedBytes = wire.length.toLong() * 2L + keyHash.length.toLong() * 2L + 64L,
        work = { cancellation -> localBox.open(keyHash, wire, cancellation) },
        resolve = { result -> promise.resolve(result) },
        reject = { code, error -> promise.reject(code, error?.message, error) },
      )
    }

    // Cancellation matches by requestId, the same id given to submit. This also runs on the main
    // queue.
    AsyncFunction("cancelLocalCrypto") { requestId: String -> localWorker.cancel(requestId) }.runOnQueue(Queues.MAIN)

    AsyncFunction("mediaSealBox") { keyB64: String, nonceB64: String, plaintext: String, requestId: String, promise: Promise ->
      localWorker.submit(
        requestId = requestId,
        retainedBytes = keyB64.length.toLong() * 2L + nonceB64.length.toLong() * 2L + plaintext.length.toLong() * 2L + 128L,
        work = { cancellation -> mediaBox.sealBox(keyB64, nonceB64, plaintext, cancellation) },
        resolve = { result -> promise.resolve(result) },
        reject = { code, error -> promise.reject(code, error?.message, error) },
      )
    }

    AsyncFunction("mediaOpenBox") { keyB64: String, nonceB64: String, ciphertext: String, requestId: String, promise: Promise ->
      localWorker.submit(
        requestId = requestId,
        retainedBytes = keyB64.length.toLong() * 2L + nonceB64.length.toLong() * 2L + ciphertext.length.toLong() * 2L + 128L,
        work = { cancellation -> mediaBox.openBox(keyB64, nonceB64, ciphertext, cancellation) },
        resolve = { result -> promise.resolve(result) },
        reject = { code, error -> promise.reject(code, error?.message, error) },
      )
    }

    AsyncFunction("mediaSealSecretbox") { keyB64: String, plaintext: String, requestId: String, promise: Promise ->
      localWorker.submit(
        requestId = requestId,
        retainedBytes = keyB64.length.toLong() * 2L + plaintext.length.toLong() * 2L + 64L,
        work = { cancellation -> mediaBox.sealSecretbox(keyB64, plaintext, cancellation) },
        resolve = { result -> promise.resolve(result) },
        reject = { code, error -> promise.reject(code, error?.message, error) },
      )
    }

    AsyncFunction("mediaOpenSecretbox") { keyB64: String, sealedB64: String, requestId: String, promise: Promise ->
      localWorker.submit(
        requestId = requestId,
        retainedBytes = keyB64.length.toLong() * 2L + sealedB64.length.toLong() * 2L + 64L,
        work = { cancellation -> mediaBox.openSecretbox(keyB64, sealedB64, cancellation) },
        resolve = { result -> promise.resolve(result) },
        reject = { code, error -> promise.reject(code, error?.message, error) },
      )
    }

    AsyncFunction<Any?, String, String>("derive") { info, backup -> throw IllegalStateException(backup) }
    AsyncFunction<Any?, String, String>("backupDerive") { _, _ -> throw IllegalStateException("backup_initialization_not_found") }
    AsyncFunction<Any?, String>("digest") { _ -> throw IllegalStateException("digest_not_found") }
    AsyncFunction<Map<String, Any?>, String, String, String>("encrypt") { _, _, _ -> throw IllegalStateException("encrypt_not_found") }
    AsyncFunction<Any?, String, String, String, String>("decrypt") { _, _, _, _ -> throw IllegalStateException("decrypt_not_found") }
    AsyncFunction<Any?, String, String>("recoveryMaterial") { _, _ -> throw IllegalStateException("backup_initialization_not_found") }
  }
}
