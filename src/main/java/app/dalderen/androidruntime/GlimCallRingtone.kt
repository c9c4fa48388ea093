/*
 * Keeps the chosen call ringtone name in private shared preferences and turns a name into an
 * android.resource URI in this app's package. configure checks and stores a name, selected reads
 * it back, and uri maps a name to its raw resource id; a missing or unknown name falls back to
 * "neutral-call".
 */
package app.dalderen.androidruntime

import android.content.Context
import android.net.Uri
import app.dalderen.androidruntime.AppStrings as R

internal object GlimCallRingtone {
    private const val PREFS = "glim-call-ringtone"

    private val resources = mapOf(
        "R30" to R.raw.glim_ring_r30,
        "R34" to R.raw.glim_ring_r34,
        "R40" to R.raw.glim_ring_r40,
        "neutral-call" to R.raw.glim_ring_neutral_call,
        "classic" to R.raw.glim_ring_classic,
        "soft-light" to R.raw.glim_ring_soft_light,
    )

    fun configure(context: Context, name: String): String {
        // Throws IllegalArgumentException for any name outside the map, so configure never stores
        // an unknown name.
        require(name in resources) { "Unknown Glim ringtone" }
        if (selected(context) != name) {
            context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
                .putString("name", name)
                .apply()
        }
        return uri(context, name).toString()
    }

    fun selected(context: Context): String {
        val value = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .getString("name", "neutral-call")
        return value?.takeIf { it in resources } ?: "neutral-call"
    }

    fun uri(context: Context, name: String = selected(context)): Uri {
        val resource = resources[name] ?: resources.getValue("neutral-call")
        return Uri.parse("android.resource://${context.packageName}/$resource")
    }
}
