/* Stand-in for the system's answer to whether the app may show full-screen intents (Android 14 and later), which
 * Robolectric's notification service doesn't give (it answers false whatever the app holds). As on a phone, the answer
 * is the app's USE_FULL_SCREEN_INTENT permission: granted when the app is installed, withdrawn by the start line
 * `deny fullScreenIntent`. Everything else is Robolectric's ShadowNotificationManager. Named in robolectric.properties. */
package app.dalderen.start

import android.Manifest
import android.app.NotificationManager
import android.content.pm.PackageManager
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowNotificationManager

@Implements(NotificationManager::class)
class ShadowPhoneNotificationManager : ShadowNotificationManager() {
  @Implementation
  protected fun canUseFullScreenIntent(): Boolean =
      RuntimeEnvironment.getApplication().checkSelfPermission(Manifest.permission.USE_FULL_SCREEN_INTENT) == PackageManager.PERMISSION_GRANTED
}
