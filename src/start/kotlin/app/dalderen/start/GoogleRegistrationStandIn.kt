/* Stand-in for what Firebase asks of Google for the app's push token, which this phone lacks and no run may reach:
 * Google's installation servers (firebase-installations' FirebaseInstallationServiceClient: registering the
 * installation id and issuing its auth tokens) and Google Play services' token requests (play-services-cloud-messaging's
 * Rpc.send, which firebase-messaging's GmsRpc asks for an FCM token or its deletion). Both are Robolectric shadows named
 * in robolectric.properties; Firebase's own code above them runs as it is (the installation id it makes once per
 * phone and keeps, its token store, the new-token intent to the app's messaging service). Per phone: a registered
 * installation gets a token on request, kept until deleted; a delete drops it, so the next request gets a new one.
 * Nothing leaves this machine. On a phone set to have no Play services (the start's `playservices off`) each token
 * request fails as Rpc's does when Play services can't serve it: IOException("SERVICE_NOT_AVAILABLE"). */
package app.dalderen.start

import android.app.Application
import android.os.Bundle
import com.google.android.gms.cloudmessaging.Rpc
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.firebase.installations.remote.FirebaseInstallationServiceClient
import com.google.firebase.installations.remote.InstallationResponse
import com.google.firebase.installations.remote.TokenResult
import java.io.IOException
import java.security.SecureRandom
import java.util.Base64
import java.util.WeakHashMap
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

@Implements(FirebaseInstallationServiceClient::class)
class ShadowInstallationServer {
  @Implementation
  protected fun createFirebaseInstallation(apiKey: String?, fid: String, projectId: String?, appId: String?, iidToken: String?): InstallationResponse =
      GoogleRegistrationStandIn.register(fid).let { (refresh, auth) ->
        InstallationResponse.builder().setUri("projects/$projectId/installations/$fid").setFid(fid).setRefreshToken(refresh)
            .setAuthToken(auth).setResponseCode(InstallationResponse.ResponseCode.OK).build()
      }

  @Implementation
  protected fun generateAuthToken(apiKey: String?, fid: String, projectId: String?, refreshToken: String?): TokenResult =
      GoogleRegistrationStandIn.authToken(fid, refreshToken)
}

@Implements(Rpc::class)
class ShadowPlayServicesRpc {
  @Implementation
  protected fun send(request: Bundle): Task<Bundle> = GoogleRegistrationStandIn.tokenRequest(request)
}

object GoogleRegistrationStandIn {
  /** What Google holds for one phone: its installations (id to refresh and auth token), its tokens, its Play services. */
  private class Phone {
    val refreshTokens = HashMap<String, String>()
    val authTokens = HashMap<String, String>()
    val tokens = HashMap<String, String>()
    var playServices = true
  }

  private val phones = WeakHashMap<Application, Phone>()
  private val random = SecureRandom()

  private fun phone() = phones.getOrPut(RuntimeEnvironment.getApplication()) { Phone() }

  private fun secret() = Base64.getUrlEncoder().withoutPadding().encodeToString(ByteArray(32).also(random::nextBytes))

  /** `playservices off` (or `on`): whether the phone has Google Play services. */
  @Synchronized
  fun playServices(present: Boolean) {
    phone().playServices = present
  }

  @Synchronized
  fun register(fid: String): Pair<String, TokenResult> = secret().also { phone().refreshTokens[fid] = it } to issue(fid)

  /** A new auth token (valid for a week) for a registered installation that shows its refresh token. */
  @Synchronized
  fun authToken(fid: String, refreshToken: String?): TokenResult =
      if (refreshToken != null && phone().refreshTokens[fid] == refreshToken) issue(fid)
      else TokenResult.builder().setResponseCode(TokenResult.ResponseCode.AUTH_ERROR).build()

  private fun issue(fid: String): TokenResult = TokenResult.builder().setToken(secret().also { phone().authTokens[fid] = it })
      .setTokenExpirationTimestamp(7 * 24 * 3600L).setResponseCode(TokenResult.ResponseCode.OK).build()

  /** A token request (or, with `delete`, its deletion) for installation `appid` and `sender`, with its auth token. */
  @Synchronized
  fun tokenRequest(request: Bundle): Task<Bundle> {
    val phone = phone()
    if (!phone.playServices) return Tasks.forException(IOException("SERVICE_NOT_AVAILABLE"))
    val fid = request.getString("appid")
    val answer = Bundle()
    val key = "$fid ${request.getString("sender")}"
    when {
      fid == null || phone.authTokens[fid] != request.getString("Goog-Firebase-Installations-Auth") -> answer.putString("error", "FIS_AUTH_ERROR")
      request.getString("delete") == "1" -> answer.putString("unregistered", fid).also { phone.tokens.remove(key) }
      else -> answer.putString("registration_id", phone.tokens.getOrPut(key) { "$fid:${secret()}" })
    }
    return Tasks.forResult(answer)
  }
}
