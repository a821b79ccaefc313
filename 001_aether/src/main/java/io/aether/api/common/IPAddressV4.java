/*
 * Holds a four-byte IPv4 address and defines how it is written to and read from the FastMeta wire
 * form. The body is just the four raw bytes with no length prefix, because the size is fixed. META
 * only delegates to META_BODY and turns any other failure into a SecurityConnectionDropException.
 * Equality and hashing combine the parent's result with a comparison of the bytes.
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

public class IPAddressV4 extends IPAddress implements ToString, FastMetaHierarchyType {
    @Override
    public int getAetherTypeId() {
        // Type id 1 identifies this subtype within the FastMetaHierarchyType scheme; IPAddressV6
        // returns 2.
        return 1;
    }

    /**
     * FastMeta body serializer/deserializer definition
     */
    public static final FastMetaType<IPAddressV4> META_BODY = new FastMetaType<IPAddressV4>() {
        @Override
        public void serialize(MetaContext context, IPAddressV4 obj, DataOut out) {
            // Exactly four bytes must go out, since the reader takes a fixed four with nothing on
            // the wire to guide it. A different count would shift every field that follows.
            if (obj.data.length != 4) throw new IllegalArgumentException("Array length is bad for obj_205.data==" + obj.data.length + " but must be " + 4);
            out.write(obj.data);
        }

        @Override
        public IPAddressV4 deserialize(MetaContext context, DataIn in) {
            try {
                int arraySize = 4;
                byte[] data = new byte[arraySize];
                // Any exception from this read or from the constructor's checks ends in the catch
                // below. It surfaces as a SecurityConnectionDropException whose message starts
                // with "Body error".
                in.read(data);

                return new IPAddressV4(data);
            } catch (Exception e) {
                throw new SecurityConnectionDropException("Body error: " + e.getMessage());
            }
        }
    };

    /**
     * FastMeta serializer/deserializer definition
     */
    public static final FastMetaType<IPAddressV4> META = new FastMetaType<IPAddressV4>() {
        @Override
        public void serialize(MetaContext context, IPAddressV4 obj, DataOut out) {
            META_BODY.serialize(context, obj, out);
        }

        @Override
        public IPAddressV4 deserialize(MetaContext context, DataIn in) {
            try {
                return META_BODY.deserialize(context, in);
            } catch (SecurityConnectionDropException se) {
                // Body errors are passed on unchanged, so they are not rewrapped with the
                // "Hierarchy error" prefix.
                throw se;
            } catch (Exception e) {
                throw new SecurityConnectionDropException("Hierarchy error: " + e.getMessage());
            }
        }
    };

    /**
     * Stored as given, not copied. getData returns this same array, so changing its contents
     * changes equals and hashCode.
     */
    protected final byte[] data;

    public IPAddressV4(byte[] data) {
        if (data == null) throw new NullPointerException("Field 'data' cannot be null.");
        if (data.length != 4) throw new IllegalArgumentException("Array length for field 'data' must be 4 but was " + data.length);

        this.data = data;
    }

    public byte[] getData() {
        return data;
    }

    public boolean dataContains(byte el) {
        // Scans the four bytes on each call. Returns true if any byte equals el.
        for (byte b : data) if (b == el) return true;
        return false;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof IPAddressV4)) return false;
        IPAddressV4 that = (IPAddressV4) o;
        // The bytes are compared by value. Two instances built from separate arrays holding the
        // same four bytes are therefore equal, provided IPAddress.equals agrees.
        return super.equals(o)
                && Arrays.equals(data, that.data);
    }

    @Override
    public int hashCode() {
        return Objects.hash(super.hashCode(), Arrays.hashCode(data));
    }

    @Override
    public String toString() {
        return toString2();
    }

    @Override
    public AString toAString(AString sb) {
        sb.add("IPAddressV4(");
        sb.add("data:").add(data);
        sb.add(')');
        return sb;
    }

}
