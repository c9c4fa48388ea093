package com.facebook.imagepipeline.nativecode;

import com.facebook.soloader.SoLoader;

/**
 * Simple static methods to be called at the start of your own methods to verify correct
 * arguments and state, plus loading of the native image transcoder library.
 */
public abstract class b_2 {
    public static boolean a;

    /**
     * Loads the native library.
     */
    public static synchronized void h() {
        // Loads at most once; if the load throws, the flag stays false and the next call retries.
        if (!a) {
            SoLoader.loadLibrary("native-imagetranscoder");
            a = true;
        }
    }

    /**
     * Ensures the truth of an expression.
     *
     * @param errorMessage - the exception message to use if the check fails
     * @param expression - a boolean expression
     * @throws java.lang.IllegalArgumentException if expression is false
     */
    public static void b(String errorMessage, boolean expression) {
        if (!expression) {
            throw new IllegalArgumentException(errorMessage);
        }
    }

    /**
     * Ensures the truth of an expression involving one or more parameters to the calling method.
     *
     * @param expression - a boolean expression
     * @param errorMessageTemplate - a template for the exception message should the check fail. The
     *     message is formed by replacing the placeholders "%s" in errorMessageTemplate with errorMessageArgs
     * @param errorMessageArgs - the argument to be substituted into the message template.
     * @throws java.lang.IllegalArgumentException if expression is false
     */
    public static void c(boolean expression, String errorMessageTemplate, long errorMessageArgs) {
        // The message is built only on failure; the long is boxed then, not on every call.
        if (!expression) {
            throw new IllegalArgumentException(c_2.b(new Object[] {Long.valueOf(errorMessageArgs)}, errorMessageTemplate));
        }
    }

    /**
     * Ensures that an object reference passed as a parameter to the calling method is not null.
     *
     * @param object the object reference to check.
     * @param message the exception message to use if the check fails.
     * @throws java.lang.NullPointerException if object is null
     */
    public static void e(Object object, String message) {
        if (object == null) {
            throw new NullPointerException(message);
        }
    }

    /** Ensures that {@code index} specifies a valid <i>element</i> in an array, list or string of
     * size {@code size}. An element index may range from zero, inclusive, to {@code size},
     * exclusive.
     *
     * @param index a user-supplied index identifying an element of an array, list or string.
     * @param size the size of that array, list or string.
     * @throws IndexOutOfBoundsException if an invalid index was specified.
     */
    public static void d(int index, int size) {
        // Element index: valid range is 0 to size-1, e.g. d(3, 3) fails with "index (3) must be
        // less than size (3)".
        if (index < 0 || index >= size) {
            String message;
            if (index < 0) {
                message = c_2.b(new Object[] {"index", Integer.valueOf(index)}, "%s (%s) must not be negative");
            } else if (size < 0) {
                throw new IllegalArgumentException("negative size: " + size);
            } else {
                message = c_2.b(new Object[] {"index", Integer.valueOf(index), Integer.valueOf(size)}, "%s (%s) must be less than size (%s)");
            }
            throw new IndexOutOfBoundsException(message);
        }
    }

    /**
     * Ensures that {@code index} specifies a valid <i>position</i> in an array, list or string of size
     * {@code size}. A position index may range from zero to {@code size}, inclusive.
     *
     * @param index a user-supplied index identifying a position in an array, list or string.
     * @param size the size of that array, list or string.
     * @throws IndexOutOfBoundsException if an invalid index was specified.
     */
    public static void f(int index, int size) {
        // Position index: size itself is allowed, e.g. f(3, 3) passes and f(4, 3) reports "index
        // (4) must not be greater than size (3)".
        if (index < 0 || index > size) {
            throw new IndexOutOfBoundsException(a(index, size, "index"));
        }
    }

    /**
     * Ensures that {@code start} and {@code end} specify valid <i>positions</i> in an array, list or
     * string of size {@code size}, and are in order. A position index may range from zero to {@code
     * size}, inclusive.
     *
     * @param start a user-supplied index identifying a starting position in an array, list or string.
     * @param end a user-supplied index identifying a ending position in an array, list or string.
     * @param size the size of that array, list or string.
     * @throws IndexOutOfBoundsException if an invalid index was specified.
     */
    public static void g(int start, int end, int size) {
        String message;

        // Messages pick the first culprit: start, then end, then order; e.g. g(2, 1, 5) reports
        // "end index (1) must not be less than start index (2)".
        if (start < 0 || end < start || end > size) {
            if (start < 0 || start > size) {
                message = a(start, size, "start index");
            } else if (end < 0 || end > size) {
                message = a(end, size, "end index");
            } else {
                // end < start
                message = c_2.b(new Object[] {Integer.valueOf(end), Integer.valueOf(start)}, "end index (%s) must not be less than start index (%s)");
            }
            throw new IndexOutOfBoundsException(message);
        }
    }

    /**
     * Format bad position.
     *
     * @param index - a user-supplied index identifying a position in an array, list or string.
     * @param size - the size of that array, list or string.
     * @param badPositionTemplate - bad position template.
     *
     * @return formatted string.
     */
    public static String a(int index, int size, String badPositionTemplate) {
        // Called only for an out-of-range index, so a non-negative index here is taken as greater
        // than size; negative size throws instead of returning.
        if (index < 0) {
            return c_2.b(new Object[] {badPositionTemplate, Integer.valueOf(index)}, "%s (%s) must not be negative");
        } else if (size < 0) {
            throw new IllegalArgumentException("negative size: " + size);
        } else { // index > size
            return c_2.b(
                    new Object[] {badPositionTemplate, Integer.valueOf(index), Integer.valueOf(size)},
                    "%s (%s) must not be greater than size (%s)");
        }
    }
}
