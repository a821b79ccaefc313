/*
 * Byte offset+i holds bits 8i to 8i+7 of the long, lowest byte first, so each call touches eight
 * bytes starting at offset.
 */
package io.aether.utils;

/**
 * Little-endian reads and writes of longs in byte arrays.
 */
public final class DataUtils {
    private DataUtils() {
    }

    public static long readLongLE(byte[] data, int offset) {
        long res = 0;
        for (int i = 7; i >= 0; i--) {
            // Masking with 0xFFL keeps a negative byte from sign-extending over the higher bits.
            res = (res << 8) | (data[offset + i] & 0xFFL);
        }
        return res;
    }

    public static void writeLongLE(byte[] data, int offset, long value) {
        for (int i = 0; i < 8; i++) {
            data[offset + i] = (byte) (value >>> (8 * i));
        }
    }
}
