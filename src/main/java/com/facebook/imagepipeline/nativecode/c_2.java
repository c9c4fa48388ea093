/*
 * Provides a once-only loader for a native library, guarded by a static flag under the class lock,
 * and a lenient formatter for exception messages. The formatter turns its arguments into strings
 * in place and substitutes them for "%s" placeholders in order. It appends any leftover arguments
 * in brackets rather than failing.
 */
package com.facebook.imagepipeline.nativecode;

import java.util.logging.Level;
import java.util.logging.Logger;

import com.facebook.soloader.SoLoader;

public abstract class c_2 {
    /**
     * Set only after loadLibrary returns, so a load that throws leaves it false and a later call
     * tries again.
     */
    public static boolean a;

    public static synchronized void a() {
        if (!a) {
            SoLoader.loadLibrary("static-webp");
            a = true;
        }
    }

    /** Replaces each "%s" in the template with the next argument's string form. */
    public static String b(Object[] args, String template) {
        int i;
        for (i = 0; i < args.length; i++) {
            // The caller's array is overwritten with the string forms, and null becomes "null".
            if (args[i] == null) {
                args[i] = "null";
            } else {
                try {
                    args[i] = args[i].toString();
                } catch (Exception e) {
                    // If toString throws, the value is named by its class and identity hash,
                    // logged, and replaced by a marker, so formatting itself does not fail.
                    String objectToString = args[i].getClass().getName() + "@" + Integer.toHexString(System.identityHashCode(args[i]));
                    Logger.getLogger("com.google.common.base.Strings").log(Level.WARNING, "Exception during lenientFormat for " + objectToString, e);
                    args[i] = new StringBuilder("<").append(objectToString).append(" threw ").append(e.getClass().getName()).append(">").toString();
                }
            }
        }

        StringBuilder builder = new StringBuilder(template.length() + (16 * args.length));
        int templateStart = 0;
        for (i = 0; i < args.length; i++) {
            int placeholderStart = template.indexOf("%s", templateStart);
            // When placeholders run out, substitution stops early and i marks the first unused
            // argument; placeholders beyond the arguments stay literal, as in "a%s%s" with one arg
            // 1 giving "a1%s".
            if (placeholderStart == -1) {
                break;
            } else {
                builder.append(template, templateStart, placeholderStart);
                builder.append(args[i]);
                templateStart = placeholderStart + 2;
            }
        }
        builder.append(template, templateStart, template.length());

        // if we run out of placeholders, append the extra args in square braces
        if (i < args.length) {
            // Example: "x=%s" with args 1 and 2 substitutes 1, finds no second placeholder, and
            // yields "x=1 [2]".
            builder.append(" [");
            builder.append(args[i++]);
            while (i < args.length) {
                builder.append(", ");
                builder.append(args[i++]);
            }
            builder.append(']');
        }

        return builder.toString();
    }

}
