package app.search

/**
 * Both searches read only the first size elements of an ascending array; a size past the array's
 * length throws once mid reaches it.
 */
public abstract class BinarySearch {

    public companion object {

        @JvmField
        public val EMPTY_INT_ARRAY: IntArray = IntArray(0)

        @JvmField
        public val EMPTY_OBJECT_ARRAY: Array<Any?> = arrayOfNulls<Any>(0)

        /** Searches the first [size] elements of the sorted [array]; returns the index or the inverted insertion point. */
        @JvmStatic
        public fun searchInt(size: Int, value: Int, array: IntArray): Int {
            var lo = 0
            // size 0 makes hi -1, so the loop is skipped and the result is 0.inv(), which is -1.
            var hi = size - 1

            // (lo + hi).ushr(1) halves the sum as unsigned, so mid stays correct even if lo + hi
            // overflows Int.
            while (lo <= hi) {
                // binary search
                val mid = (lo + hi).ushr(1)
                val midVal = array[mid]


                if (midVal < value) {
                    lo = mid + 1
                } else if (midVal > value) {
                    hi = mid - 1
                } else {
                    // With duplicates this is any matching index, not necessarily the first.
                    return mid // value found
                }
            }
            // lo is the insertion point, and inv gives -(lo + 1), which is always negative.
            // Searching 5 in [1, 3, 7] returns 2.inv(), which is -3.
            return lo.inv() // value not present
        }

        /** Searches the first [size] elements of the sorted [array]; returns the index or the inverted insertion point. */
        @JvmStatic
        public fun searchLong(array: LongArray, size: Int, value: Long): Int {
            var lo = 0
            var hi = size - 1

            while (lo <= hi) {
                // binary search
                val mid = (lo + hi).ushr(1)
                val midVal = array[mid]


                if (midVal < value) {
                    lo = mid + 1
                } else if (midVal > value) {
                    hi = mid - 1
                } else {
                    return mid // value found
                }
            }
            // Same encoding as searchInt: -(insertion point + 1), so 0 becomes -1.
            return lo.inv() // value not present
        }
    }
}
