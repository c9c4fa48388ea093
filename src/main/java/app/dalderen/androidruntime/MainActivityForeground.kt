/*
 * Returns the activity only if it exists, is flagged resumed, and is neither finishing nor
 * destroyed.
 */
package app.dalderen.androidruntime

import android.app.Activity

fun resumedMainActivity(activity: Activity?, resumed: Boolean): Activity? =
    activity.takeIf { candidate ->
        candidate != null && resumed && !candidate.isFinishing && !candidate.isDestroyed
    }
