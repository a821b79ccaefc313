/*
 * Extends Sign to carry exactly 64 signature bytes and reports type id 2 through getAetherTypeId.
 * META_BODY writes those bytes with no prefix and reads a fixed 64 back, turning any failure into
 * SecurityConnectionDropException. META delegates to META_BODY and wraps once more on read. The
 * constructor rejects null or wrongly sized arrays, so each instance holds exactly 64 bytes.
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

public class SignHYDROGEN extends Sign implements ToString, FastMetaHierarchyType {

    @Override
    public int getAetherTypeId() {
        return 2;
    }

    public static final FastMetaType<SignHYDROGEN> META_BODY = new FastMetaType<SignHYDROGEN>() {

        @Override
        public void serialize(MetaContext context, SignHYDROGEN obj, DataOut out) {
            // No length is written before the bytes, and the reader always consumes 64. A
            // different size would shift every field read after this one, so it is refused before
            // anything is written.
            if (obj.data.length != 64)
                throw new IllegalArgumentException("Array length is bad for obj_147.data==" + obj.data.length + " but must be " + 64);

            out.write(obj.data);
        }

        @Override
        public SignHYDROGEN deserialize(MetaContext context, DataIn in) {
            try {
                // The length is fixed to match the writer rather than taken from the stream.
                final int arraySize = 64;
                final byte[] data = new byte[arraySize];
                in.read(data);

                return new SignHYDROGEN(data);
            } catch (Exception e) {
                throw new SecurityConnectionDropException("Body error: " + e.getMessage());
            }

        }
    };
    public static final FastMetaType<SignHYDROGEN> META = new FastMetaType<SignHYDROGEN>() {

        @Override
        public void serialize(MetaContext context, SignHYDROGEN obj, DataOut out) {
            META_BODY.serialize(context, obj, out);
        }

        @Override
        public SignHYDROGEN deserialize(MetaContext context, DataIn in) {
            try {
                // A SecurityConnectionDropException from META_BODY is rethrown unchanged; any
                // other exception is wrapped with the "Hierarchy error: " prefix.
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
    public SignHYDROGEN(final byte[] data) {
        if (data == null) throw new NullPointerException("Field 'data' cannot be null.");
        if (data.length != 64) throw new IllegalArgumentException("Array length for field 'data' must be " + 64 + " but was " + data.length);

        // The constructor stores the caller's array itself, and getData hands back the same
        // reference.
        this.data = data;

    }

    @Override
    public byte[] getData() {
        return data;
    }

    public boolean dataContains(byte el) {
        // Wraps the array as a fastutil list without copying it, then checks each byte in turn for
        // the value.
        return ByteArrayList.wrap(data).contains(el);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || !(o instanceof SignHYDROGEN)) return false;
        SignHYDROGEN that = (SignHYDROGEN) o;
        // Both the superclass's equals and a byte-by-byte comparison of the data must hold.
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
        sb.add("SignHYDROGEN(");
        sb.add("data:").add(data);
        sb.add(')');
        return sb;
    }

}
