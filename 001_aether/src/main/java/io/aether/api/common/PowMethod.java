/*
 * Lists the available methods and encodes each as one byte holding its ordinal, so the declaration
 * order of the constants is the wire format.
 */
package io.aether.api.common;

import io.aether.net.fastMeta.FastMetaType;
import io.aether.net.fastMeta.MetaContext;
import io.aether.net.fastMeta.SecurityConnectionDropException;
import io.aether.utils.dataio.DataIn;
import io.aether.utils.dataio.DataOut;

public enum PowMethod {

  AE_BCRYPT_CRC32;

  public static final FastMetaType<PowMethod> META = new FastMetaType<PowMethod>() {
    @Override
    public void serialize(MetaContext ctx, PowMethod obj, DataOut out) {
      out.writeByte(obj.ordinal());
    }

    @Override
    public PowMethod deserialize(MetaContext ctx, DataIn in) {
      try {
        // A byte of 0 gives AE_BCRYPT_CRC32. Any other value indexes past values() and is reported
        // as an "Enum error" drop exception.
        return PowMethod.values()[in.readUByte()];
      } catch (Exception e) {
        throw new SecurityConnectionDropException("Enum error: " + e.getMessage());
      }
    }
  };
}
