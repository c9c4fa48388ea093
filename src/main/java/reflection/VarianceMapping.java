/*
 * Case table sized to the KVariance constants, filled by fixed slot index: slot 1 maps to 1, slot
 * 0 to 2, slot 2 to 3.
 */
package reflection;

import kotlin.reflect.KVariance;

// Switch table over Variance ordinals.
public abstract class VarianceMapping {
    public static final int[] $SwitchMap$reflection$Variance;

    static {
        int[] mapping = new int[KVariance.values().length];
        try {
            KVariance variance = KVariance.INVARIANT;
            // Each slot index is a fixed number; the try only guards the constant lookup.
            mapping[1] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            KVariance variance = KVariance.INVARIANT;
            mapping[0] = 2;
        } catch (NoSuchFieldError e) {}
        try {
            KVariance variance = KVariance.INVARIANT;
            mapping[2] = 3;
        } catch (NoSuchFieldError e) {}
        $SwitchMap$reflection$Variance = mapping;
    }
}
