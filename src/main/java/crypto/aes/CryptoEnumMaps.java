/*
 * Builds, once at class initialization, arrays that translate each KeyEncoding and DataFormat
 * constant's ordinal into a small case number, so switch statements elsewhere branch on fixed
 * numbers rather than on ordinals.
 */
package crypto.aes;

import expo.modules.crypto.aes.enums.DataFormat;
import expo.modules.crypto.aes.enums.KeyEncoding;

/**
 * Ordinal-indexed lookup tables used by switches over the AES key encoding and data format enums.
 */
public abstract class CryptoEnumMaps {
    public static final int[] $SwitchMap$expo$modules$crypto$aes$enums$KeyEncoding;
    public static final int[] $SwitchMap$expo$modules$crypto$aes$enums$DataFormat;

    static {
        // Sized by the enum's constant count at run time; any ordinal given no entry stays 0.
        int[] keyEncodingCases = new int[KeyEncoding.values().length];
        // Each assignment is wrapped on its own so that a constant absent at run time raises a
        // swallowed NoSuchFieldError, which leaves only that slot at 0.
        try {
            keyEncodingCases[KeyEncoding.HEX.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            keyEncodingCases[KeyEncoding.BASE64.ordinal()] = 2;
        } catch (NoSuchFieldError e) {}
        $SwitchMap$expo$modules$crypto$aes$enums$KeyEncoding = keyEncodingCases;
        int[] dataFormatCases = new int[DataFormat.values().length];
        try {
            dataFormatCases[DataFormat.BYTES.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            dataFormatCases[DataFormat.BASE64.ordinal()] = 2;
        } catch (NoSuchFieldError e) {}
        $SwitchMap$expo$modules$crypto$aes$enums$DataFormat = dataFormatCases;
    }
}
