package app.dalderen.accountcrypto

import expo.modules.kotlin.Promise
import kotlin.jvm.functions.Function2

/**
 * Promise-taking variant of the digest call; it hands the promise argument itself to
 * `AccountCrypto.digest` as the input.
 */
class SvoiAccountCryptoModuleAsyncFunction10 : Function2<Array<Any?>, Promise, Unit> {
  /**
   * Elements of _this are not read; the promise argument is the only input.
   */
  override fun invoke(_this: Array<Any?>, promise: Promise) {
    AccountCrypto.digest(promise as String)
  }
}
