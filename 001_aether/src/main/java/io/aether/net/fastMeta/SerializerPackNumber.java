/*
 * Writes unsigned values in 1, 2, 4 or 8 bytes, whichever band the value falls in; calcSize
 * returns that same count, and values from u64 up throw. Example: 100 is below 251 and goes out as
 * one byte. 300 takes two bytes: 300 − 251 = 49, so the first byte is (49 >> 8) + 251 = 251 and
 * the second is 49. The 4- and 8-byte forms start with one and two 0xFF bytes, then write the
 * remainder after subtracting u16 or u32.
 */
package io.aether.net.fastMeta;

import io.aether.utils.dataio.DataOut;

public class SerializerPackNumber {
  public static final SerializerPackNumber INSTANCE = new SerializerPackNumber();

  static final long u8 = 251L, pow8_mask = 0xFFL, pow8_shift = 8, pow8 = 1L << 8, k8ReservedFor16 = 16L,
      k16ReservedFor32 = 256L, pow32 = 1L << 32,
      u16 = 1515L,

  u32 = 1049835L,

  u64 = 1099512677611L, pow16_mask = 0xFFFFL, pow16_shift = 16, pow16 = 1L << 16, pow32_shift = 32,
      pow32_mask = 0xFFFFFFFFL;

  public int calcSize(long v) {
    if (v < u8) return 1;
    else if (v < u16) return 2;
    else if (v < u32) return 4;
    else if (v < u64) return 8;
    else throw new IllegalStateException();
  }

  public void put(DataOut out, Number value) {
    long v = value.longValue();
    put(out, v);
  }

  public void put(DataOut out, int value) {
    put(out, (long) value);
  }

  public void put(DataOut out, long v) {
    if (v < u8) {
      out.writeByte((byte) v);
    } else if (v < u16) {
      out.writeByte((int) ((((v - u8) >> pow8_shift) & pow8_mask) + u8));
      out.writeByte((int) ((v - u8) & pow8_mask));
    } else if (v < u32) {
      out.writeByte(0xFF);
      out.writeByte((int) ((v - u16 >> pow16_shift) - u8 + u16));
      out.writeShort((short) ((v - u16) & pow16_mask));
    } else if (v < u64) {
      out.writeByte(0xFF);
      out.writeByte(0xFF);
      out.writeShort((short) ((v - u32 >> pow32_shift) - u16 + u32));
      out.writeInt((int) ((v - u32) & pow32_mask));
    } else throw new IllegalStateException();
  }

}
