package app.dalderen.messenger

import app.dalderen.reactnative.ReceptionWorkRunnable
import android.content.Intent
import android.os.Build
import android.os.Bundle
import com.facebook.react.ReactActivity
import com.facebook.react.ReactActivityDelegate
import com.facebook.react.defaults.DefaultNewArchitectureEntryPoint
import com.facebook.react.defaults.DefaultReactActivityDelegate

class MainActivity : ReactActivity() {

  override fun onCreate(savedInstanceState: Bundle?) {
    // Set the theme to AppTheme before onCreate.
    setTheme(R.style.AppTheme)
    // Passes null, so the saved state is never handed to super.onCreate.
    super.onCreate(null)
  }

  /** Keeps the intent a notification's tap brings it forward with: the runtime reads it when the activity resumes. */
  override fun onNewIntent(intent: Intent) {
    super.onNewIntent(intent)
    setIntent(intent)
  }

  /**
   * Returns the name of the main component.
   */
  override fun getMainComponentName(): String = "main"

  /** Wraps the default delegate for the main component. */
  override fun createReactActivityDelegate(): ReactActivityDelegate =
      ReceptionWorkRunnable(this, object : DefaultReactActivityDelegate(this, mainComponentName, DefaultNewArchitectureEntryPoint.fabricEnabled) {})

  /**
   * On Android 11 and below, moves the task to the back instead of finishing the root activity.
   */
  override fun invokeDefaultOnBackPressed() {
      // moveTaskToBack(false) only succeeds when this activity is the task root.
      if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.R) {
          if (!moveTaskToBack(false)) {
              // When the task cannot be moved, fall back to default handling.
              super.invokeDefaultOnBackPressed()
          }
          return
      }
      // Android 12 and later take the default path directly.
      super.invokeDefaultOnBackPressed()
  }
}
