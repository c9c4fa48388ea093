/*
 * Compares string lists by the element at index one; null or shorter lists throw.
 */
package app.dalderen.securemessaging

class GlimSecureStoreCommitTrustSortedBy1<T> : Comparator<List<String>?> {
    override fun compare(a: List<String>?, b: List<String>?) = compareValues(a!![1], b!![1])
}
