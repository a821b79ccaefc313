/*
 * Wraps a fixed 32-byte key value and encodes it as exactly those 32 raw bytes, with no length
 * prefix. The constructor rejects null and any other length; serialize checks the length again
 * before writing, and deserialize always reads 32 bytes. META delegates to META_BODY and wraps any
 * other error into SecurityConnectionDropException. Equality compares the bytes and also calls the
 * parent's equals.
 */
package io.aether.api.common;

import io.aether.net.fastMeta.FastMetaHierarchyType;
import io.aether.net.fastMeta.FastMetaType;
import io.aether.net.fastMeta.MetaContext;
import io.aether.net.fastMeta.SecurityConnectionDropException;
import io.aether.utils.AString;
import io.aether.utils.ToString;
import io.aether.utils.dataio.DataIn;
import io.aether.utils.dataio.DataOut;

import java.util.Arrays;
import java.util.Objects;

public class HydrogenCurvePrivate extends KeyAsymmetricPrivate implements ToString, FastMetaHierarchyType {
    /**
     * Returns the fixed id 1 for every instance.
     */
    @Override
    public int getAetherTypeId() {
        return 1;
    }

    public static final FastMetaType<HydrogenCurvePrivate> META_BODY = new FastMetaType<HydrogenCurvePrivate>() {

        @Override
        public void serialize(MetaContext context, HydrogenCurvePrivate obj, DataOut out) {
            // The reader takes exactly 32 bytes, so any other count written here would shift every
            // value that follows in the stream.
            if (obj.data.length != 32) {
                throw new IllegalArgumentException(
                        "Array length is bad for obj_" + 43 + ".data==" +
                                obj.data.length + " but must be 32");
            }
            out.write(obj.data);
        }

        @Override
        public HydrogenCurvePrivate deserialize(MetaContext context, DataIn in) {
            try {
                // The length is fixed at 32 rather than read from the stream.
                var lendata_1 = 32;
                var data = new byte[lendata_1];
                in.read(data);
                return new HydrogenCurvePrivate(data);
            } catch (Exception e) {
                throw new SecurityConnectionDropException(
                        "Body error: " + e.getMessage());
            }
        }
    };
    public static final FastMetaType<HydrogenCurvePrivate> META = new FastMetaType<HydrogenCurvePrivate>() {

        @Override
        public void serialize(MetaContext context, HydrogenCurvePrivate obj, DataOut out) {
            META_BODY.serialize(context, obj, out);
        }

        @Override
        public HydrogenCurvePrivate deserialize(MetaContext context, DataIn in) {
            try {
                return META_BODY.deserialize(context, in);
            } catch (SecurityConnectionDropException se) {
                throw se;
            } catch (Exception e) {
                throw new SecurityConnectionDropException(
                        "Hierarchy error: " + e.getMessage());
            }
        }
    };
    protected final byte[] data;

    /**
     * Example: an array of 31 or 33 bytes throws IllegalArgumentException. A 32-byte array is
     * stored without copying.
     */
    public HydrogenCurvePrivate(byte[] data) {
        if (data == null) {
            throw new NullPointerException("Field 'data' cannot be null.");
        }
        if (data.length != 32) {
            throw new IllegalArgumentException(
                    "Array length for field 'data' must be " + 32 +
                            " but was " + data.length);
        }
        this.data = data;
    }

    @Override
    public byte[] getData() {
        // Returns the stored array itself, so writes through it change this key's bytes.
        return data;
    }

    /**
     * Linear scan of all 32 bytes, stopping at the first match.
     */
    public boolean dataContains(byte el) {
        for (byte b : data) {
            if (b == el) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || !(o instanceof HydrogenCurvePrivate)) {
            return false;
        }
        HydrogenCurvePrivate that = (HydrogenCurvePrivate) o;
        // Content comparison through Arrays.equals, combined with the result of the parent class's
        // equals.
        return super.equals(o) && Arrays.equals(data, that.data);
    }

    @Override
    public int hashCode() {
        // Combines the parent's hash with Arrays.hashCode of the bytes, in line with the
        // content-based equals.
        return Objects.hash(super.hashCode(), Arrays.hashCode(data));
    }

    @Override
    public String toString() {
        return toString2();
    }

    @Override
    public AString toAString(AString sb) {
        sb.add("HydrogenCurvePrivate(");
        sb.add("data");
        sb.add(":");
        sb.add(data);
        sb.add(')');
        return sb;
    }
}
