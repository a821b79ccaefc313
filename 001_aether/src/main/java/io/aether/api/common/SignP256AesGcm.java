/*
 * Extends Sign to hold exactly 64 signature bytes and reports type id 3 through getAetherTypeId.
 * META_BODY emits the bytes with no length prefix and reads back exactly 64, converting any
 * failure into SecurityConnectionDropException. META forwards to META_BODY and adds an outer
 * wrapping on read. The constructor guarantees the 64-byte length for every instance.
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

import it.unimi.dsi.fastutil.bytes.ByteArrayList;

import java.util.Arrays;
import java.util.Objects;

public class SignP256AesGcm extends Sign implements ToString, FastMetaHierarchyType {

    @Override
    public int getAetherTypeId() {
        return 3;
    }

    public static final FastMetaType<SignP256AesGcm> META_BODY = new FastMetaType<SignP256AesGcm>() {

        @Override
        public void serialize(MetaContext context, SignP256AesGcm obj, DataOut out) {
            // Because the stream carries no length here and the reader takes exactly 64 bytes, a
            // wrong size would corrupt the position of every following field, so it is refused
            // before any output.
            if (obj.data.length != 64)
                throw new IllegalArgumentException("Array length is bad for obj_502.data==" + obj.data.length + " but must be " + 64);

            out.write(obj.data);
        }

        @Override
        public SignP256AesGcm deserialize(MetaContext context, DataIn in) {
            try {
                // Uses the same constant length as the writer; nothing about size is read from the
                // stream.
                final int arraySize = 64;
                final byte[] data = new byte[arraySize];
                in.read(data);

                return new SignP256AesGcm(data);
            } catch (Exception e) {
                throw new SecurityConnectionDropException("Body error: " + e.getMessage());
            }

        }
    };
    public static final FastMetaType<SignP256AesGcm> META = new FastMetaType<SignP256AesGcm>() {

        @Override
        public void serialize(MetaContext context, SignP256AesGcm obj, DataOut out) {
            META_BODY.serialize(context, obj, out);
        }

        @Override
        public SignP256AesGcm deserialize(MetaContext context, DataIn in) {
            try {
                // Exceptions that are already SecurityConnectionDropException propagate unchanged;
                // any other exception is rewrapped with the "Hierarchy error: " prefix.
                return META_BODY.deserialize(context, in);
            } catch (SecurityConnectionDropException se) {
                throw se;
            } catch (Exception e) {
                throw new SecurityConnectionDropException("Hierarchy error: " + e.getMessage());
            }
        }
    };
    protected final byte[] data;

    // constructor that requires all the fields:
    public SignP256AesGcm(final byte[] data) {
        if (data == null) throw new NullPointerException("Field 'data' cannot be null.");
        if (data.length != 64) throw new IllegalArgumentException("Array length for field 'data' must be " + 64 + " but was " + data.length);

        // The array passed in is stored directly, and getData exposes that same array.
        this.data = data;

    }

    @Override
    public byte[] getData() {
        return data;
    }

    public boolean dataContains(byte el) {
        // Uses a non-copying fastutil wrapper over the array and checks the bytes one by one for a
        // match.
        return ByteArrayList.wrap(data).contains(el);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || !(o instanceof SignP256AesGcm)) return false;
        SignP256AesGcm that = (SignP256AesGcm) o;
        // Requires the superclass's equals to hold as well as equal bytes at every one of the 64
        // positions.
        return super.equals(o) &&
                Arrays.equals(data, that.data);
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
        sb.add("SignP256AesGcm(");
        sb.add("data:").add(data);
        sb.add(')');
        return sb;
    }

}
