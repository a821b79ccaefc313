/*
 * Decodes one unsigned variable-length number from a DataIn whose bytes may arrive over several
 * calls. put moves through up to four stages: a first byte, a second byte, a 16-bit part and a
 * 32-bit part. It keeps val and state between calls and returns true only once the number is
 * complete, after which getValue gives it. reset must run before the next number, because the
 * stage and both helper decoders keep their progress.
 */
package io.aether.net.serialization;

import io.aether.net.fastMeta.AetherException;
import io.aether.utils.dataio.DataIn;

public class DeserializerSizeStream {
    /**
     * u8, u16, u32 and u64 are exclusive bounds: a partial value below one ends decoding, and a
     * value at or above it moves on to the next stage.
     */
    private static final int u8 = 250 + 1;
    private static final int pow8_mask = 0xFF;
    private static final int pow8_shift = 8;
    private static final int pow8 = 0x1_00;
    private static final int k8ReservedFor16 = 16;
    private static final int k16ReservedFor32 = 256;
    private static final long pow32 = 0x1_00_00_00_00L;
    private static final int u16 = 1515;
    private static final long u32 = 1049835L;
    private static final long u64 = 1099512677611L;
    private static final int pow16_mask = 0xFF_FF;
    private final static int pow16_shift = 16;
    private static final int pow16 = 0x1_00_00;
    private static final int pow32_shift = 32;
    private static final long pow32_mask = 0xFF_FF_FF_FFL;
    private final DeserializerShort deserializerShort = new DeserializerShort();
    private final DeserializerInt deserializerInt = new DeserializerInt();
    /**
     * val and state carry partial progress from one put call to the next.
     */
    private long val;
    private int state;

    //u8range: 0-250
    public boolean put(DataIn in) {
        while (in.isReadable()) {
            switch (state) {
                case 0:
                    val = in.readUByte();
                    // A first byte of 0 to 250 is the whole value; 251 to 255 means more bytes
                    // follow.
                    if (val < u8) {
                        return true;
                    } else {
                        state = 1;
                        continue;
                    }
                case 1:
                    int nextByte = in.readByte();
                    nextByte = Byte.toUnsignedInt((byte) nextByte);
                    // Example: first byte 251 and next byte 16 give (0 << 8) + 251 + 16 = 267,
                    // which is below 1515, so decoding is done. First byte 255 with a next byte of
                    // 240 or more reaches 1515 and needs a 16-bit part.
                    val = (val - u8) << pow8_shift;
                    val += u8;
                    val += nextByte;
                    if (val < u16) {
                        return true;
                    } else {
                        state = 2;
                        continue;
                    }
                case 2:
                    if (deserializerShort.put(in)) {
                        int shortPart = deserializerShort.getValue();
                        shortPart = Short.toUnsignedInt((short) shortPart);
                        // Here val is 1515 to 1530, so its excess over u16 (0 to 15) becomes the
                        // bits above the unsigned 16-bit part.
                        val = (val - u16) << pow16_shift;
                        val += u16;
                        val += shortPart;
                        if (val < u32) {
                            return true;
                        } else {
                            state = 3;
                            continue;
                        }
                    }
                    // With too few bytes for the 16-bit part this returns false, and the next put
                    // resumes in this stage.
                    return false;
                case 3:
                    if (deserializerInt.put(in)) {
                        long intPart = deserializerInt.getValue();
                        intPart = Integer.toUnsignedLong((int) intPart);
                        val = (val - u32) << pow32_shift;
                        val += u32;
                        val += intPart;
                        if (val < u64) {
                            return true;
                        } else {
                            // A value reaching u64 has no further stage and is rejected.
                            throw new AetherException();
                        }
                    }
                    return false;
            }
        }
        return false;
    }

    public void reset() {
        state = 0;
        val = 0;
        deserializerInt.reset();
        deserializerShort.reset();
    }

    public long getValue() {
        return val;
    }

    private static class DeserializerInt {
        private int val;
        private int index;

        public boolean put(DataIn in) {
            // With four bytes ready, the whole int is read at once and index stays 0; otherwise
            // bytes gather one per step, the first byte lowest.
            if (index == 0 && in.getSizeForRead() >= 4) {
                val = in.readInt();
                index = 0;
                return true;
            } else {
                while (index < 4 && in.isReadable()) {
                    val |= (Byte.toUnsignedInt(in.readByte()) << index * 8);
                    index++;
                }
                return index == 4;
            }
        }

        public void reset() {
            index = 0;
            val = 0;
        }

        public int getValue() {
            return val;
        }
    }

    private static class DeserializerShort {

        private short val;
        private int index;

        public boolean put(DataIn in) {
            // Returns false with no input. After a completed value (index 2), a further put with
            // input throws until reset.
            if (!in.isReadable()) return false;
            switch (index) {
                case 0:
                    if (in.getSizeForRead() >= 2) {
                        val = in.readShort();
                        index = 2;
                        return true;
                    } else {
                        val = (short) in.readUByte();
                        index = 1;
                        return false;
                    }

                case 1:
                    val |= in.readUByte() << 8;
                    index = 2;
                    return true;
            }
            throw new RuntimeException();
        }

        public void reset() {
            index = 0;
            val = 0;
        }

        public short getValue() {
            return val;
        }
    }
}
