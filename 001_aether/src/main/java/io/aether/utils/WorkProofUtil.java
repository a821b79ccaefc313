/*
 * Finds and verifies proof-of-work passwords: a candidate int, written as hex in front of a fixed
 * suffix, passes when the BCrypt hash of that text under the given salt has a CRC32 whose absolute
 * int value is at most max_hash_val. generateProofOfWorkPool searches upward from 0 until it holds
 * poolSize passing passwords. checkProofOfWorkHashList accepts a list only if it is non-empty, has
 * no repeats and every entry passes. Each call allocates its own CRC32, buffer and builder.
 */
package io.aether.utils;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Set;
import java.util.zip.CRC32;

public class WorkProofUtil {
    private static final int PASSWORD_SIZE = 72;
    private static final int SALT_SIZE = 64;
    private static final int SALT_SIZE2 = 64;
    private final static int INT32_LENGTH = String.valueOf(Integer.MAX_VALUE).length();

    public static int[] generateProofOfWorkPool(String salt, String suffix, int max_hash_val, int poolSize, long timeout) {
        CRC32 crc32 = new CRC32();
        // the first 8 chars hold the hex password, the suffix follows
        char[] passwordBuf = new char[suffix.length() + 8];
        assert passwordBuf.length <= PASSWORD_SIZE : passwordBuf.length + " > " + PASSWORD_SIZE;
        CharSequenceByArray charsBuf = new CharSequenceByArray(passwordBuf);
        char[] suffixBuf = suffix.toCharArray();
        // The suffix is copied once and only the first 8 chars change per candidate; charsBuf sees
        // each change because it wraps the same array.
        System.arraycopy(suffixBuf, 0, passwordBuf, 8, suffixBuf.length);
        int result[] = new int[poolSize];
        long deadline = RU.time() + timeout;
        int password = 0;
        ByteArrayOutputStream temp = new ByteArrayOutputStream();
        StringBuilder passwordText = new StringBuilder();
        // Candidates are tried in ascending order from 0, so every stored password is distinct;
        // the loop runs until poolSize passwords are found, or throws once timeout ms have passed.
        for (int e = 0; e < poolSize; ) {
            for (; ; ) {
                HexUtils.toHexString(password, passwordBuf, 0);
                if (checkProofOfWorkHash(salt, charsBuf, max_hash_val, crc32, temp, passwordText)) {
                    // Incrementing here keeps the next search from retrying the value just
                    // accepted.
                    result[e] = password++;
                    e++;
                    break;
                }
                password++;
                // The deadline is checked only after a candidate fails.
                if (RU.time() > deadline) throw new IllegalStateException("No proof of work found in " + timeout + " ms");
            }
        }
        return result;
    }

    public static boolean checkProofOfWorkHashList(String salt, String suffix, int[] passwords, int max_hash_val) {
        if (passwords == null || passwords.length == 0) return false;
        CRC32 crc32 = new CRC32();
        char[] passwordBuf = new char[suffix.length() + 8];
        assert passwordBuf.length <= PASSWORD_SIZE : passwordBuf.length + " > " + PASSWORD_SIZE;
        char[] suffixBuf = suffix.toCharArray();
        System.arraycopy(suffixBuf, 0, passwordBuf, 8, suffixBuf.length);
        CharSequenceByArray charsBuf = new CharSequenceByArray(passwordBuf);
        ByteArrayOutputStream temp = new ByteArrayOutputStream();
        StringBuilder passwordText = new StringBuilder();
        Set<Integer> seen = new HashSet<>();
        for (int p : passwords) {
            // A repeated value fails before it is hashed, so {5, 5} is rejected at the second 5.
            if (!seen.add(p)) return false;
            // charsBuf.data is the same array as passwordBuf, so this writes the hex prefix in
            // front of the suffix.
            HexUtils.toHexString(p, charsBuf.data, 0);
            if (!checkProofOfWorkHash(salt, charsBuf, max_hash_val, crc32, temp, passwordText)) return false;
        }
        return true;
    }

    private static boolean checkProofOfWorkHash(String salt, CharSequence password, int max_hash_val, CRC32 crc32, ByteArrayOutputStream temp, StringBuilder passwordText) {
        String hash = BCrypt.hashpw(password, salt, temp, passwordText);
        crc32.reset();
        crc32.update(hash.getBytes(StandardCharsets.US_ASCII));
        // With max_hash_val 1 << 20, about 2^21 of the 2^32 CRC values pass, so roughly one
        // candidate in 2048 succeeds.
        return Math.abs((int) crc32.getValue()) <= max_hash_val;
    }

}
