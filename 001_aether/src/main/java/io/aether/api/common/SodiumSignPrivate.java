/*
 * Holds a 64-byte signing private key as a KeySignPrivate subtype and converts it to and from the
 * fastMeta binary form. The body is the 64 key bytes written raw. Reading takes 64 bytes into a
 * new array and builds the key, so a body always occupies exactly 64 bytes in the stream. META
 * wraps META_BODY, rethrowing its SecurityConnectionDropException unchanged and wrapping other
 * exceptions.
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

/**
 * Sodium signature private key (64 bytes).
 */
public class SodiumSignPrivate extends KeySignPrivate implements ToString, FastMetaHierarchyType {
    /**
     * Id 9 identifies this subtype through FastMetaHierarchyType and is kept out of the body
     * bytes.
     */
    @Override public int getAetherTypeId() {
        return 9;
    }

    protected final byte[] data;

    /**
     * The length check is 64 here, unlike the 32-byte keys, so passing a 32-byte array throws
     * IllegalArgumentException; the array is stored without copying.
     */
    public SodiumSignPrivate(byte[] data) {
        if (data == null) {
            throw new NullPointerException("Field 'data' cannot be null.");
        }
        if (data.length != 64) {
            throw new IllegalArgumentException("Array length for field 'data' must be 64 but was " + data.length);
        }
        this.data = data;
    }


    @Override public byte[] getData() { return data; }

    /**
     * True if this array contains the given element
     */
    public boolean dataContains(byte el) {
        for (byte b : data) {
            if (b == el) return true;
        }
        return false;
    }

    @Override public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || !(o instanceof SodiumSignPrivate)) return false;
        SodiumSignPrivate that = (SodiumSignPrivate) o;
        return
            super.equals(o)
            && Arrays.equals(data, that.data)
            ;
    }
    /**
     * Combines the parent hash with Arrays.hashCode of the bytes, so keys that equals treats as
     * equal also hash alike.
     */
    @Override public int hashCode() {
        return Objects.hash(super.hashCode(), Arrays.hashCode(data));
    }
    @Override public String toString() { return toString2(); }
    @Override public AString toAString(AString sb) {
        sb.add("SodiumSignPrivate(");
        sb.add("data:"); sb.add(data);
        sb.add(')');
        return sb;
    }


    public static final FastMetaType<SodiumSignPrivate> META_BODY = new FastMetaType<SodiumSignPrivate>() {
        @Override public void serialize(MetaContext context, SodiumSignPrivate obj, DataOut out) {
            if (obj.data.length != 64) throw new IllegalArgumentException("Array length is bad for obj_93.data=="+obj.data.length+" but must be 64");
            out.write(obj.data);
        }

        @Override public SodiumSignPrivate deserialize(MetaContext context, DataIn in) {
            try {
                // Reads exactly 64 bytes with no count in the stream. Changing this size without
                // changing the serializer's check would misalign every field read after a key.
                final int arraySize = 64;
                final byte[] data = new byte[arraySize];
                in.read(data);
                return new SodiumSignPrivate(data);
            } catch (Exception e) {
                // A read or constructor failure becomes a SecurityConnectionDropException with a
                // Body error message.
                throw new SecurityConnectionDropException("Body error: " + e.getMessage());
            }
        }
    };

    public static final FastMetaType<SodiumSignPrivate> META = new FastMetaType<SodiumSignPrivate>() {
        @Override public void serialize(MetaContext context, SodiumSignPrivate obj, DataOut out) {
            META_BODY.serialize(context, obj, out);
        }

        @Override public SodiumSignPrivate deserialize(MetaContext context, DataIn in) {
            try {
                return META_BODY.deserialize(context, in);
            } catch (SecurityConnectionDropException se) {
                throw se;
            } catch (Exception e) {
                throw new SecurityConnectionDropException("Hierarchy error: " + e.getMessage());
            }
        }
    };
}
