/*
 * Concrete private asymmetric key holding exactly 32 raw bytes, reporting type id 12. META_BODY
 * writes and reads those bytes with no length prefix, relying on the fixed size. META produces the
 * same encoding, adding its error wrapping but no tag byte. The constructor enforces the size, so
 * every instance's array has 32 elements. Equality and hashing compare the byte contents plus
 * whatever the superclass checks.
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
 * Represents the body of a PrivateKey for the P256 Asymmetric Cryptography System.
 * Uses the P256 curve and AesGcm Symmetric Encryption.
 */
public class P256AesGcmCurvePrivate extends KeyAsymmetricPrivate implements ToString, FastMetaHierarchyType {

    @Override
    public int getAetherTypeId() {
        // Tag this key reports when framed inside a type hierarchy codec.
        return 12;
    }


    // CONTENTS
    //////////////////////////////////////////////////

    public static final FastMetaType<P256AesGcmCurvePrivate> META_BODY = new FastMetaType<P256AesGcmCurvePrivate>() {
        @Override
        public void serialize(MetaContext context, P256AesGcmCurvePrivate obj, DataOut out) {
            // With no length on the wire, any other size would shift every field after it;
            // instances built by the constructor always have 32.
            if (obj.data.length != 32) throw new IllegalArgumentException("Array length is bad for obj.data==" + obj.data.length + " but must be 32");
            out.write(obj.data);
        }

        @Override
        public P256AesGcmCurvePrivate deserialize(MetaContext context, DataIn in) {
            try {
                // The size is fixed, not read from the stream, so decoding always consumes the
                // next 32 bytes.
                int arraySize = 32;
                final byte[] data = new byte[arraySize];
                in.read(data);
                return new P256AesGcmCurvePrivate(data);
            } catch (Exception e) {
                // Any read or construction failure becomes a connection-drop exception labelled
                // 'Body error', which the META wrapper below passes on unchanged.
                throw new SecurityConnectionDropException("Body error: " + e.getMessage());
            }

        }
    };
    /**
     * Holds the exact array given to the constructor, and getData returns that same array, so
     * changes made through either alter this key's equality and hash.
     */
    protected final  byte[] data;

    public P256AesGcmCurvePrivate(byte[] data) {
        if (data == null) throw new NullPointerException("Field 'data' cannot be null.");
        // Null and wrong sizes are rejected up front, e.g. a 31-byte array fails here rather than
        // producing a short encoding later.
        if (data.length != 32) throw new IllegalArgumentException("Array length for field 'data' must be 32 but was " + data.length);
        this.data =data;
    }
    @Override
    public byte[]  getData() {
        return data;
    }


    /**
     * Checks whether any of the .data bytes is equal to 'el' byte.
     * @param el the byte to look for
     * @return true if data contains el
     */
    public boolean dataContains(byte el) {
        // Scans all 32 bytes on every call.
        for (byte b : data) if (b == el) return true;
        // Reached only when no byte matched; a match returns at its first occurrence.
        return false;
    }

    // SERIALIZATION METHODS
    //////////////////////////////////////////////////////

    public static final FastMetaType<P256AesGcmCurvePrivate> META = new FastMetaType<P256AesGcmCurvePrivate>() {
        @Override
        public void serialize(MetaContext context, P256AesGcmCurvePrivate obj, DataOut out) {
            // No tag byte is written, so the output is exactly the 32 data bytes.
            P256AesGcmCurvePrivate.META_BODY.serialize(context, obj, out);
        }

        @Override
        public P256AesGcmCurvePrivate deserialize(MetaContext context, DataIn in) {
            try {
                // META_BODY already turns its failures into SecurityConnectionDropException, so
                // those take the first catch and keep their 'Body error' text.
                return P256AesGcmCurvePrivate.META_BODY.deserialize(context, in);
            } catch (SecurityConnectionDropException se) {
                throw se;
            } catch (Exception e) {
                throw new SecurityConnectionDropException("Hierarchy error: " + e.getMessage());
            }
        }

    };

    // EQUALITY METHODS
    /////////////////////////////////////////////////////

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null) return false;
        if (!(o instanceof P256AesGcmCurvePrivate)) return false;
        P256AesGcmCurvePrivate that = (P256AesGcmCurvePrivate) o;
        // Content comparison with Arrays.equals, so two distinct arrays holding the same 32 bytes
        // count as equal.
        return super.equals(o) && Arrays.equals(data, that.data);
    }

    @Override
    public int hashCode() {
        // Uses Arrays.hashCode rather than the array's identity hash, matching the content-based
        // equals.
        return Objects.hash(super.hashCode(), Arrays.hashCode(data));
    }

    // TO_STRING METHODS
    ////////////////////////////////////////////////////////

    @Override
    public String toString() {
        return toString2();
    }

    @Override
    @SuppressWarnings("StringBufferReplaceableByString")
    public AString toAString(AString sb) {
        sb.add("P256AesGcmCurvePrivate(");
        sb.add("data:").add(data); // custom for byte[] and byte[][] fields
        sb.add(')');
        return sb;
    }

}
