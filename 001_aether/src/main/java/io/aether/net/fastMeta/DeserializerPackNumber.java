/*
 * Reads a variable-length unsigned number whose first byte decides how many more bytes follow: 0,
 * 1, 2 or 4. Each wider form starts where the narrower range ends, so values stay distinct.
 * Example: first bytes 251 and 10 give (251 - 251) * 256 + 251 + 10 = 261. Results of u64 or above
 * throw IllegalStateException.
 */
package io.aether.net.fastMeta;

import io.aether.utils.dataio.DataIn;

public class DeserializerPackNumber {
  /**
   * The reader keeps no state, so this single instance can be shared.
   */
  public static final DeserializerPackNumber INSTANCE = new DeserializerPackNumber();

  private static final int u8 = 256 - 5;
  private static final int pow8_mask = 256 - 1;
  private static final int pow8_shift = 8;
  private static final int pow8 = 1 << pow8_shift;
  private static final int k8ReservedFor16 = 16;
  private static final int k16ReservedFor32 = 256;
  private static final long pow32 = 1L << 32;
  private static final int u16 = 1515;
  private static final long u32 = 1049835L;
  private static final long u64 = 1099512677611L;
  private static final int pow16_mask = (1 << 16) - 1;
  private static final int pow16_shift = 16;
  private static final int pow16 = 1 << pow16_shift;
  private static final int pow32_shift = 32;
  private static final long pow32_mask = -1L;
  // 1515, 1'049'835,    1'099'512'677'611

  public Number put(DataIn in) {
    long val = in.readUByte();
    if (val < u8) {
      // this is 0..u8 storage
      return val;
    }
    int v = in.readUByte();
    val = (val - u8) * pow8 + u8 + v;
    if (val < u16) {
      // this is u8 storage
      return val;
    }
    // The short is read as signed and then widened as unsigned, giving 0..65535.
    int f = Short.toUnsignedInt(in.readShort());
    val = (val - u16) * pow16 + u16 + f;
    if (val < u32) {
      // this is u16 storage
      return val;
    }
    long f1 = Integer.toUnsignedLong(in.readInt());
    val = (val - u32) * pow32 + u32 + f1;
    if (val < u64) {
      // this is u32 storage
      return val;
    }
    throw new IllegalStateException();
  }
}
