package app.dalderen.androidruntime

/** One APK named by the signed envelope: its version, file name on the update source, size and SHA-256. */
data class SigningUpdateArtifact(
    val versionCode: Long,
    val versionName: String,
    val file: String,
    val bytes: Long,
    val sha256: String,
)

/** Throws the failure [code] unless [condition] holds. */
fun updateRequire(condition: Boolean, code: String) {
  if (!condition) throw SigningUpdateFailure(code)
}

/** The rule a verified payload must also meet before its plan is used. */
object SigningUpdateRules {
  /** Times are epoch milliseconds: the plan is valid from issuedAt until expiresAt. */
  fun plan(plan: SigningUpdatePlan, now: Long) {
    updateRequire(plan.issuedAt <= now && now < plan.expiresAt, "MANIFEST_EXPIRED")
  }
}
