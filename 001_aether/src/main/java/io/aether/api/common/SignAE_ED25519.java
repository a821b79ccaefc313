/*
 * Extends Sign to carry exactly 64 signature bytes and reports type id 1 through getAetherTypeId.
 * META_BODY writes the bytes raw and reads back a fixed 64, wrapping any read failure in
 * SecurityConnectionDropException. META delegates to META_BODY and adds a second wrapping layer on
 * read. The constructor enforces the length, so every instance holds a 64-byte array.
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

public class SignAE_ED25519 extends Sign implements ToString, FastMetaHierarchyType {

    @Override
    public int getAetherTypeId() {
        return 1;
    }

    public static final FastMetaType<SignAE_ED25519> META_BODY = new FastMetaType<SignAE_ED25519>() {

        @Override
        public void serialize(MetaContext context, SignAE_ED25519 obj, DataOut out) {
            // The length is checked again before writing because no length prefix goes out; the
            // reader always takes 64 bytes, so any other size would misalign whatever follows in
            // the stream.
            if (obj.data.length != 64)
                throw new IllegalArgumentException("Array length is bad for obj_137.data==" + obj.data.length + " but must be " + 64);

            out.write(obj.data);
        }

        @Override
        public SignAE_ED25519 deserialize(MetaContext context, DataIn in) {
            try {
                // This fixed size matches the writer, and no count is read from the stream.
                final int arraySize = 64;
                final byte[] data = new byte[arraySize];
                in.read(data);

                return new SignAE_ED25519(data);
            } catch (Exception e) {
                throw new SecurityConnectionDropException("Body error: " + e.getMessage());
            }

        }
    };
    public static final FastMetaType<SignAE_ED25519> META = new FastMetaType<SignAE_ED25519>() {

        @Override
        public void serialize(MetaContext context, SignAE_ED25519 obj, DataOut out) {
            META_BODY.serialize(context, obj, out);
        }

        @Override
        public SignAE_ED25519 deserialize(MetaContext context, DataIn in) {
            try {
                // Failures from META_BODY are already SecurityConnectionDropException and pass
                // through as they are; any other exception gets the "Hierarchy error: " prefix.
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
    public SignAE_ED25519(final byte[] data) {
        if (data == null) throw new NullPointerException("Field 'data' cannot be null.");
        if (data.length != 64) throw new IllegalArgumentException("Array length for field 'data' must be " + 64 + " but was " + data.length);

        // The array is kept exactly as passed, and getData returns that same reference.
        this.data = data;

    }

    @Override
    public byte[] getData() {
        return data;
    }

    public boolean dataContains(byte el) {
        // ByteArrayList.wrap views the array without copying, and contains scans it linearly for
        // the value.
        return ByteArrayList.wrap(data).contains(el);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || !(o instanceof SignAE_ED25519)) return false;
        SignAE_ED25519 that = (SignAE_ED25519) o;
        // Equality also requires the superclass's equals to hold, then compares the 64 bytes by
        // content.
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
        sb.add("SignAE_ED25519(");
        sb.add("data:").add(data);
        sb.add(')');
        return sb;
    }

}
