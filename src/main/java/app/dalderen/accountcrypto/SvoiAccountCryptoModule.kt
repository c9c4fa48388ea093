/*
 * Registers the JavaScript-facing native module "SvoiAccountCrypto" and sends each call to one of
 * two workers or to a per-call handler object. Archive calls share state keyed by an id string:
 * archiveOpen starts it, then append, authenticate and read run action objects against that id,
 * and archiveClose ends it. Local and media seal/open calls go through localWorker.submit with a
 * request id, which cancelLocalCrypto can later target, and a size figure. Key derivation, digest
 * and AES-style calls build an argument array and invoke a handler. Both workers are closed when
 * the module is destroyed.
 */
package app.dalderen.accountcrypto

import expo.modules.kotlin.Promise
import expo.modules.kotlin.functions.Queues
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition

/** Exposes account crypto primitives to JavaScript. */
class SvoiAccountCryptoModule : Module() {
  private val localWorker = LocalCryptoWorker()
  /**
   * Both boxes are internal rather than private, so code in the same compilation module can reach
   * them, such as the action objects that receive this module instance.
   */
  internal val localBox = LocalSecretBox()
  internal val mediaBox = MediaWireBox()
  /**
   * The cache directory is supplied as a lambda, so the React context is read only when the worker
   * calls it. If the context is null then, requireNotNull throws IllegalArgumentException.
   */
  private val archiveWorker = ArchiveHistoryWorker({ requireNotNull(appContext.reactContext).cacheDir })

  override fun definition() = ModuleDefinition {
    Name("SvoiAccountCrypto")

    // Only the two workers are closed here. The boxes have no teardown in this module.
    OnDestroy {
      localWorker.close()
      archiveWorker.close()
    }

    // total and index are Double because JavaScript numbers arrive as doubles. The worker receives
    // them unconverted.
    AsyncFunction("archiveOpen") { key: String, nonce: String, tag: String, total: Double, id: String, promise: Promise ->
      archiveWorker.open(key, nonce, tag, total, id, ArchiveResolveEmpty(promise), ArchiveRejectFailure(promise))
    }

    AsyncFunction("archiveAppend") { id: String, index: Double, hex: String, promise: Promise ->
      archiveWorker.perform(id, ArchiveResolveNull(promise), ArchiveRejectFailureNoArg(promise), ArchiveAppendAction(index, hex))
    }

    AsyncFunction("archiveAuthenticate") { id: String, promise: Promise ->
      archiveWorker.perform(id, ArchiveAuthResolve(promise), ArchiveAuthReject(promise), ArchiveAuthenticateAction)
    }

    AsyncFunction("archiveRead") { id: String, index: Double, promise: Promise ->
      archiveWorker.perform(id, ArchiveResolveValue(promise), ArchiveReadReject(promise), ArchiveReadAction(index))
    }

    // Unlike the other archive calls, close is pinned to the main queue.
    AsyncFunction("archiveClose") { id: String, promise: Promise ->
      archiveWorker.close(id, ArchiveResolveEmptyNoArg(promise), ArchiveRejectRead(promise))
    }.runOnQueue(Queues.MAIN)

    // The size figure is twice each string's length plus 64. For example, a 100-char plaintext
    // with a 64-char keyHash gives 200 + 128 + 64 = 392.
    AsyncFunction("localEncrypt") { keyHash: String, plaintext: String, requestId: String, promise: Promise ->
      localWorker.submit(
        requestId,
        plaintext.length.toLong() * 2L + keyHash.length.toLong() * 2L + 64L,
        LocalEncryptAction(this@SvoiAccountCryptoModule, plaintext, keyHash),
        LocalEncryptResolve(promise),
        LocalEncryptReject(promise),
      )
    }

    AsyncFunction("localDecrypt") { keyHash: String, wire: String, requestId: String, promise: Promise ->
      localWorker.submit(
        requestId,
        wire.length.toLong() * 2L + keyHash.length.toLong() * 2L + 64L,
        LocalDecryptAction(this@SvoiAccountCryptoModule, wire, keyHash),
        LocalDecryptResolve(promise),
        LocalDecryptReject(promise),
      )
    }

    // Runs on the main queue and has no promise parameter. The call resolves with whatever cancel
    // returns.
    AsyncFunction("cancelLocalCrypto") { requestId: String -> localWorker.cancel(requestId) }.runOnQueue(Queues.MAIN)

    // Box calls take three strings, so the constant is 128. For example, 64 + 64 + 10 chars gives
    // 128 + 128 + 20 + 128 = 404.
    AsyncFunction("mediaSealBox") { peerHex: String, secretHex: String, plaintext: String, requestId: String, promise: Promise ->
      localWorker.submit(
        requestId,
        peerHex.length.toLong() * 2L + secretHex.length.toLong() * 2L + plaintext.length.toLong() * 2L + 128L,
        MediaEncryptAction(this@SvoiAccountCryptoModule, plaintext, peerHex, secretHex),
        MediaEncryptResolve(promise),
        MediaEncryptReject(promise),
      )
    }

    AsyncFunction("mediaOpenBox") { peerHex: String, secretHex: String, ciphertext: String, requestId: String, promise: Promise ->
      localWorker.submit(
        requestId,
        peerHex.length.toLong() * 2L + secretHex.length.toLong() * 2L + ciphertext.length.toLong() * 2L + 128L,
        MediaDecryptAction(this@SvoiAccountCryptoModule, ciphertext, peerHex, secretHex),
        MediaDecryptResolve(promise),
        MediaDecryptReject(promise),
      )
    }

    // Same figure as localEncrypt, but the action is the sized variant keyed by a hex key.
    AsyncFunction("mediaSealSecretbox") { keyHex: String, plaintext: String, requestId: String, promise: Promise ->
      localWorker.submit(
        requestId,
        keyHex.length.toLong() * 2L + plaintext.length.toLong() * 2L + 64L,
        SizedLocalEncryptAction(this@SvoiAccountCryptoModule, plaintext, keyHex),
        SizedLocalEncryptResolve(promise),
        SizedLocalEncryptReject(promise),
      )
    }

    AsyncFunction("mediaOpenSecretbox") { keyHex: String, sealed: String, requestId: String, promise: Promise ->
      localWorker.submit(
        requestId,
        keyHex.length.toLong() * 2L + sealed.length.toLong() * 2L + 64L,
        SizedLocalDecryptAction(this@SvoiAccountCryptoModule, sealed, keyHex),
        SizedLocalDecryptResolve(promise),
        SizedLocalDecryptReject(promise),
      )
    }

    // Each of these six calls packs its typed arguments into an array in declaration order. A new
    // handler is built and invoked per call, and its result is returned as Any?.
    AsyncFunction<Any?, String, String>("derive") { password, accountId -> SvoiAccountCryptoModuleAsyncFunction6()(arrayOf(password, accountId)) }
    AsyncFunction<Any?, String, String>("backupDerive") { password, salt -> SvoiAccountCryptoModuleAsyncFunction9()(arrayOf(password, salt)) }
    AsyncFunction<Any?, String>("digest") { value -> SvoiAccountCryptoModuleAsyncFunction12()(arrayOf(value)) }
    AsyncFunction<Any?, String, String, String>("encrypt") { value, key, aad -> SvoiAccountCryptoModuleAsyncFunction16()(arrayOf(value, key, aad)) }
    AsyncFunction<Any?, String, String, String, String>("decrypt") { ciphertext, key, aad, iv ->
      SvoiAccountCryptoModuleAsyncFunction21()(arrayOf(ciphertext, key, aad, iv))
    }
    AsyncFunction<Any?, String, String>("recoveryMaterial") { secret, purpose -> SvoiAccountCryptoModuleAsyncFunction24()(arrayOf(secret, purpose)) }
  }
}
