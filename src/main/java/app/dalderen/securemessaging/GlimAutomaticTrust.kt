/*
 * Validates a trust challenge of three-field entries: a required entry from a known authority must
 * match its pin and carry no proof, any other needs exactly one identical proof, and stray proofs
 * are rejected.
 */
package app.dalderen.securemessaging

object GlimAutomaticTrust {
  fun validate(
    required: List<List<String>>,
    proofs: List<List<String>>,
    knownAuthority: (String) -> Boolean,
    knownPin: (List<String>) -> Boolean,
  ) {
    val wellShaped = required.all { it.size == 3 } && proofs.all { it.size == 3 }
    if (!wellShaped) throw IllegalArgumentException("INVALID_TRUST_CHALLENGE")
    for (item in required) {
      // A proof matches only when all three fields are equal, so a duplicated proof raises the
      // count above one.
      val explicit = proofs.count { it == item }
      // Entries from a known authority are trusted by pin and must not carry an explicit proof.
      if (knownAuthority(item[0])) {
        if (!knownPin(item)) throw IllegalStateException("AUTOMATIC_PIN_MISMATCH")
        if (explicit != 0) throw IllegalArgumentException("INVALID_TRUST_CHALLENGE")
        continue
      }
      if (explicit != 1) throw IllegalStateException("AUTOMATIC_CONTINUITY_REQUIRED")
    }
    if (proofs.any { it !in required }) throw IllegalArgumentException("INVALID_TRUST_CHALLENGE")
  }
}
