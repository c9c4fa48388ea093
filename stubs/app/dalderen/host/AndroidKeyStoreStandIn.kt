/* Stand-in for Android's keystore (the "AndroidKeyStore" JCA provider), which Robolectric lacks: an in-memory
 * KeyStore plus KeyGenerators that take a KeyGenParameterSpec and keep the key under the spec's alias. Keys are
 * plain software keys (Cipher and Mac of the JDK take them) and live as long as this JVM, as a device keeps them
 * across the app's restarts. */
package app.dalderen.host

import android.security.keystore.KeyGenParameterSpec
import java.io.InputStream
import java.io.OutputStream
import java.security.InvalidAlgorithmParameterException
import java.security.Key
import java.security.KeyStoreSpi
import java.security.Provider
import java.security.SecureRandom
import java.security.Security
import java.security.cert.Certificate
import java.security.spec.AlgorithmParameterSpec
import java.util.Collections
import java.util.Date
import java.util.Enumeration
import java.util.concurrent.ConcurrentHashMap
import javax.crypto.KeyGeneratorSpi
import javax.crypto.SecretKey
import javax.crypto.spec.SecretKeySpec

object AndroidKeyStoreStandIn {
  const val NAME = "AndroidKeyStore"

  /** Registers the provider; again in a new Robolectric sandbox, whose classes are not the earlier ones. */
  @JvmStatic
  fun install() {
    val current = Security.getProvider(NAME)
    if (current is KeyStoreProvider) return
    if (current != null) Security.removeProvider(NAME)
    Security.addProvider(KeyStoreProvider())
  }

  class KeyStoreProvider : Provider(NAME, "1.0", "Android keystore stand-in") {
    val stored = ConcurrentHashMap<String, Pair<Key, Date>>()

    init {
      putService(Factory(this, "KeyStore", NAME) { Store(stored) })
      for ((algorithm, bits) in listOf("AES" to 256, "HmacSHA256" to 256, "HmacSHA512" to 512)) {
        putService(Factory(this, "KeyGenerator", algorithm) { Generator(stored, algorithm, bits) })
      }
    }
  }

  private class Factory(provider: Provider, type: String, algorithm: String, val make: () -> Any) :
      Provider.Service(provider, type, algorithm, Factory::class.java.name, null, null) {
    override fun newInstance(constructorParameter: Any?): Any = make()
  }

  class Store(private val entries: MutableMap<String, Pair<Key, Date>>) : KeyStoreSpi() {
    override fun engineGetKey(alias: String, password: CharArray?): Key? = entries[alias]?.first
    override fun engineGetCertificateChain(alias: String): Array<Certificate>? = null
    override fun engineGetCertificate(alias: String): Certificate? = null
    override fun engineGetCreationDate(alias: String): Date? = entries[alias]?.second
    override fun engineSetKeyEntry(alias: String, key: Key, password: CharArray?, chain: Array<out Certificate>?) {
      entries[alias] = key to Date()
    }
    override fun engineSetKeyEntry(alias: String, key: ByteArray, chain: Array<out Certificate>?) =
        throw UnsupportedOperationException("encoded key entries")
    override fun engineSetCertificateEntry(alias: String, cert: Certificate) =
        throw UnsupportedOperationException("certificate entries")
    override fun engineDeleteEntry(alias: String) {
      entries.remove(alias)
    }
    override fun engineAliases(): Enumeration<String> = Collections.enumeration(entries.keys.toList())
    override fun engineContainsAlias(alias: String) = alias in entries
    override fun engineSize() = entries.size
    override fun engineIsKeyEntry(alias: String) = alias in entries
    override fun engineIsCertificateEntry(alias: String) = false
    override fun engineGetCertificateAlias(cert: Certificate): String? = null
    override fun engineStore(stream: OutputStream?, password: CharArray?) = Unit
    override fun engineLoad(stream: InputStream?, password: CharArray?) = Unit
  }

  class Generator(private val entries: MutableMap<String, Pair<Key, Date>>, private val algorithm: String, private var bits: Int) :
      KeyGeneratorSpi() {
    private var spec: KeyGenParameterSpec? = null
    private var random = SecureRandom()

    override fun engineInit(random: SecureRandom?) =
        throw UnsupportedOperationException("AndroidKeyStore keys need a KeyGenParameterSpec")
    override fun engineInit(keysize: Int, random: SecureRandom?) = engineInit(random)
    override fun engineInit(params: AlgorithmParameterSpec?, random: SecureRandom?) {
      val given = params as? KeyGenParameterSpec ?: throw InvalidAlgorithmParameterException("KeyGenParameterSpec required")
      if (given.keySize > 0) bits = given.keySize
      spec = given
      random?.let { this.random = it }
    }

    override fun engineGenerateKey(): SecretKey {
      val alias = checkNotNull(spec) { "not initialized" }.keystoreAlias
      // The key is a plain SecretKeySpec whose bytes are open to the process, and the spec's
      // purposes, block modes and authentication settings are kept but not enforced. The Android
      // keystore keeps key material out of the app and refuses any use of a key that its spec does
      // not allow.
      val key = SecretKeySpec(ByteArray(bits / 8).also(random::nextBytes), algorithm)
      entries[alias] = key to Date()
      return key
    }
  }
}
