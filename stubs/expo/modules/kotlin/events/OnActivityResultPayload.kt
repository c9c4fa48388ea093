/* Stand-in for Expo's activity-result payload (expo-modules-core), handed to a module's OnActivityResult. */
package expo.modules.kotlin.events

import android.content.Intent

data class OnActivityResultPayload(val requestCode: Int, val resultCode: Int, val data: Intent?)
