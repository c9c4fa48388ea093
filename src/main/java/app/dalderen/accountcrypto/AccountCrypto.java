/*
 * Provides static helpers for account key derivation, AES-GCM sealing and hashing, with keys,
 * salts, IVs and secrets passed as lowercase hex strings. Hex text is parsed by bytes, which
 * checks the exact length, and results are encoded back with hex. Password derivations go through
 * pbkdf, which runs 600000 rounds of PBKDF2-HMAC-SHA256 and falls back to pbkdfHmac when the
 * provider lacks that algorithm. encrypt and decrypt take a 32-byte key as 64 hex characters, the
 * same width that backupDerive and derive's key entry return. Intermediate key bytes are zeroed in
 * finally blocks once they have been encoded.
 */
package app.dalderen.accountcrypto;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

public final class AccountCrypto {
    /**
     * Needs exactly length*2 lowercase hex characters, for example bytes("0aff", 2) gives {0x0a,
     * (byte) 0xff}.
     */
    public static byte[] bytes(String value, int length) {
        // Uppercase fails the pattern, so "0A" is rejected. With length 0 the empty string fails
        // the "+", so zero-length input always throws.
        if (value.length() != length * 2 || !value.matches("[0-9a-f]+")) {
            throw new IllegalArgumentException("Invalid crypto input");
        }
        byte[] result = new byte[length];
        for (int index = 0; index < length; index++) {
            // The int cast keeps the low 8 bits, so "ff" parses to 255 and is stored as (byte) -1.
            result[index] = (byte) Integer.parseInt(value.substring(index * 2, index * 2 + 2), 16);
        }
        return result;
    }

    /**
     * Writes two lowercase digits per byte, high nibble first. The & 0xff stops sign extension, so
     * byte -1 gives index 15 and "ff" rather than a negative index. An empty array gives "".
     */
    public static String hex(byte[] value) {
        final char[] digits = "0123456789abcdef".toCharArray();
        final char[] result = new char[value.length * 2];
        for (int index = 0; index < value.length; index++) {
            result[index * 2] = digits[(value[index] & 0xff) >>> 4];
            result[index * 2 + 1] = digits[value[index] & 0x0f];
        }
        return new String(result);
    }

    private static byte[] hmac(byte[] key, byte[] value) throws Exception {
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(key, "HmacSHA256"));
        return mac.doFinal(value);
    }

    private static byte[] pbkdf(String password, byte[] salt, int keyBits, int maxBytes) throws Exception {
        // Rejects an empty password, or one whose UTF-8 form is longer than maxBytes, before any
        // hashing work is done.
        if (password.isEmpty() || utf8(password).length > maxBytes) {
            throw new IllegalArgumentException("Invalid crypto input");
        }
        PBEKeySpec specification = new PBEKeySpec(password.toCharArray(), salt, 600000, keyBits);
        try {
            return SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256")
                .generateSecret(specification)
                .getEncoded();
        } catch (NoSuchAlgorithmException ignored) {
            // The fallback runs the same 600000-round loop by hand and returns keyBits/8 bytes.
            return pbkdfHmac(password, salt, keyBits);
        } finally {
            // Runs on both paths and clears the spec's copy of the password chars.
            specification.clearPassword();
        }
    }

    // PBKDF2-HMAC-SHA256 written out, used when the provider lacks PBKDF2WithHmacSHA256.
    public static byte[] pbkdfHmac(String password, byte[] salt, int keyBits) throws Exception {
        // The UTF-8 password bytes are the HMAC key. The output is built from 32-byte HMAC-SHA256
        // blocks.
        byte[] passwordBytes = utf8(password);
        byte[] result = new byte[keyBits / 8];
        Mac mac = Mac.getInstance("HmacSHA256");
        try {
            mac.init(new SecretKeySpec(passwordBytes, "HmacSHA256"));
            int offset = 0;
            int block = 1;
            // The salt is copied with 4 spare bytes, which hold the block counter in big-endian
            // order, starting at 1.
            byte[] block0 = Arrays.copyOf(salt, salt.length + 4);
            while (offset < result.length) {
                block0[salt.length] = (byte) (block >>> 24);
                block0[salt.length + 1] = (byte) (block >>> 16);
                block0[salt.length + 2] = (byte) (block >>> 8);
                block0[salt.length + 3] = (byte) block;
                byte[] u = mac.doFinal(block0);
                byte[] blockResult = u.clone();
                // Each block XORs 600000 chained HMAC outputs, each round keyed on the previous
                // output.
                for (int iteration = 1; iteration < 600000; iteration++) {
                    byte[] next = mac.doFinal(u);
                    Arrays.fill(u, (byte) 0);
                    u = next;
                    for (int index = 0; index < 32; index++) blockResult[index] ^= u[index];
                }
                // Trims the last block. For 512 bits that is 64 bytes, so two full blocks with
                // counters 1 and 2. For 256 bits it is a single block.
                int length = Math.min(32, result.length - offset);
                System.arraycopy(blockResult, 0, result, offset, length);
                Arrays.fill(u, (byte) 0);
                Arrays.fill(blockResult, (byte) 0);
                offset += 32;
                block++;
            }
        } finally {
            // The password bytes are zeroed even when the HMAC throws.
            Arrays.fill(passwordBytes, (byte) 0);
        }
        return result;
    }

    private static byte[] utf8(String value) {
        return value.getBytes(StandardCharsets.UTF_8);
    }

    /**
     * The salt must be 32 hex characters and the password at most 4096 UTF-8 bytes. The method
     * returns a 256-bit key as 64 hex characters.
     */
    public static String backupDerive(String password, String salt) throws Exception {
        byte[] key = pbkdf(password, bytes(salt, 16), 256, 4096);
        try {
            return hex(key);
        } finally {
            Arrays.fill(key, (byte) 0);
        }
    }

    /**
     * Pairs the random 12-byte IV with the GCM output. The ciphertext ends with the 16-byte
     * authentication tag, so both parts are needed to decrypt.
     */
    public static final class Sealed {
        public final byte[] iv;
        public final byte[] ciphertext;

        public Sealed(byte[] iv, byte[] ciphertext) {
            this.iv = iv;
            this.ciphertext = ciphertext;
        }
    }

    public static String decrypt(
        byte[] ciphertext,
        String iv,
        String key,
        String aad
    ) throws Exception {
        // 16 bytes is the tag alone, which is what an empty plaintext produces, so anything
        // shorter cannot be valid.
        if (ciphertext.length < 16 || ciphertext.length > 3_000_000) {
            throw new IllegalArgumentException("Invalid crypto input");
        }
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(
            Cipher.DECRYPT_MODE,
            new SecretKeySpec(bytes(key, 32), "AES"),
            new GCMParameterSpec(128, bytes(iv, 12))
        );
        // The aad must match the bytes given at encryption exactly, otherwise doFinal throws
        // AEADBadTagException.
        cipher.updateAAD(utf8(aad));
        // A decoder from newDecoder reports malformed UTF-8 as a CharacterCodingException instead
        // of replacing it.
        return StandardCharsets.UTF_8.newDecoder()
            .decode(ByteBuffer.wrap(cipher.doFinal(ciphertext)))
            .toString();
    }

    public static Map<String, String> derive(String password, String accountId) throws Exception {
        // Called only to validate that accountId is 32 lowercase hex characters. The result is
        // discarded.
        bytes(accountId, 16);
        // The salt is a fixed label followed by the account id. 512 bits gives 64 bytes, and the
        // password may be at most 512 UTF-8 bytes.
        byte[] material = pbkdf(password, utf8("svoi-account-v1:" + accountId), 512, 512);
        try {
            Map<String, String> result = new LinkedHashMap<>();
            // Bytes 0 to 31 become "proof" and bytes 32 to 63 become "key", each 64 hex
            // characters. The LinkedHashMap keeps that order.
            result.put("proof", hex(Arrays.copyOfRange(material, 0, 32)));
            result.put("key", hex(Arrays.copyOfRange(material, 32, 64)));
            return result;
        } finally {
            Arrays.fill(material, (byte) 0);
        }
    }

    /**
     * Returns the SHA-256 of the UTF-8 input as 64 hex characters.
     */
    public static String digest(String value) throws Exception {
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        return hex(digest.digest(utf8(value)));
    }

    public static Sealed encrypt(String value, String key, String aad) throws Exception {
        // A fresh random IV per call keeps GCM from reusing an IV under the same key. The IV must
        // be stored with the ciphertext for decrypt.
        byte[] iv = new byte[12];
        new SecureRandom().nextBytes(iv);
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(
            Cipher.ENCRYPT_MODE,
            new SecretKeySpec(bytes(key, 32), "AES"),
            new GCMParameterSpec(128, iv)
        );
        cipher.updateAAD(utf8(aad));
        // The output length is the UTF-8 length of value plus 16 tag bytes.
        return new Sealed(iv, cipher.doFinal(utf8(value)));
    }

    public static String recoveryMaterial(String secret, String purpose) throws Exception {
        // Only these two labels are accepted, so each secret yields at most two distinct outputs.
        if (!purpose.equals("authentication") && !purpose.equals("encryption")) {
            throw new IllegalArgumentException("Invalid crypto input");
        }
        // Keys an HMAC with the fixed label over the 32-byte secret (64 hex characters) to form a
        // root key, as in the HKDF-SHA256 extract step.
        byte[] rootKey = hmac(utf8("svoi-recovery-v1"), bytes(secret, 32));
        byte[] purposeBytes = utf8(purpose);
        // Purpose label followed by the counter byte 0x01.
        byte[] input = Arrays.copyOf(purposeBytes, purposeBytes.length + 1);
        input[purposeBytes.length] = 1;
        try {
            // The single expand step gives 32 bytes, returned as 64 hex characters.
            return hex(hmac(rootKey, input));
        } finally {
            Arrays.fill(rootKey, (byte) 0);
        }
    }
}
