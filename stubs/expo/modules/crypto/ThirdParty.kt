/* Stand-in for a third-party Expo library that the app registers (expo-crypto): a class of the right type with the
 * one function the JS side's calls use, digestStringAsync (a digest of a string, hex or base64). */
package expo.modules.crypto

import android.util.Base64
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition
import java.security.MessageDigest

class CryptoModule : Module() {
  override fun definition() = ModuleDefinition {
    Name("ExpoCrypto")
    AsyncFunction("digestStringAsync") { algorithm: String, data: String, options: Map<String, Any?> ->
      val digest = MessageDigest.getInstance(algorithm).digest(data.toByteArray())
      if (options["encoding"] == "base64") Base64.encodeToString(digest, Base64.NO_WRAP)
      else digest.joinToString("") { "%02x".format(it.toInt() and 0xff) }
    }
  }
}
