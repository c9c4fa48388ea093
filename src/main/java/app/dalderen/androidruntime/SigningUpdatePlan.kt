/*
 * Holds the verified manifest contents: the issued and expiry times and the transition and final
 * artifacts.
 */
package app.dalderen.androidruntime

data class SigningUpdatePlan(
    val issuedAt: Long,
    val expiresAt: Long,
    val transition: SigningUpdateArtifact,
    val final: SigningUpdateArtifact,
)
