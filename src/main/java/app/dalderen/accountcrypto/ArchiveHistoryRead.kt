/*
 * Holds one decrypted text chunk and whether it is the final one.
 */
package app.dalderen.accountcrypto

internal data class ArchiveHistoryRead(val text: String, val done: Boolean)
