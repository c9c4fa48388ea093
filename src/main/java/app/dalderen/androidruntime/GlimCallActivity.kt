package app.dalderen.androidruntime

import android.app.Activity

/** The call screen that a call notification opens; its screen and buttons come with the call jobs (issue 7). */
class GlimCallActivity : Activity()
