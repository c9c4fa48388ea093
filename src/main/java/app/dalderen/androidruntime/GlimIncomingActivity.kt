package app.dalderen.androidruntime

import android.app.Activity

/** The ringing screen that an incoming call notification opens; its screen and buttons come with the call jobs (issue 7). */
class GlimIncomingActivity : Activity()
