/*
 * Concrete public asymmetric key holding exactly 64 raw bytes, identified by tag 13 in
 * KeyAsymmetricPublic.META. That codec writes the tag and then calls META_BODY here, giving 65
 * bytes in all. Standalone, META and META_BODY emit only the 64 bytes, with no length prefix. The
 * constructor enforces the size, so every instance has 64 bytes. Equality and hashing compare
 * content, together with the superclass checks.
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
 * Represents the body of a PublicKey for the P256 Asymmetric Cryptography System.
 * Uses the P256 curve and AesGcm Symmetric Encryption.
 */
public class P256AesGcmCurvePublic extends KeyAsymmetricPublic implements ToString, FastMetaHierarchyType {

    @Override
    public int getAetherTypeId() {
        // Tag written by KeyAsymmetricPublic.META before this key's body, and used there to pick
        // META_BODY when reading.
        return 13;
    }


    // CONTENTS
    //////////////////////////////////////////////////

    public static final FastMetaType<P256AesGcmCurvePublic> META_BODY = new FastMetaType<P256AesGcmCurvePublic>() {
        @Override
        public void serialize(MetaContext context, P256AesGcmCurvePublic obj, DataOut out) {
            // The wire format has no length field, so only exactly 64 bytes keep the stream
            // aligned; constructor-built instances always meet this.
            if (obj.data.length != 64) throw new IllegalArgumentException("Array length is bad for obj.data==" + obj.data.length + " but must be 64");
            out.write(obj.data);
        }

        @Override
        public P256AesGcmCurvePublic deserialize(MetaContext context, DataIn in) {
            try {
                // Fixed size rather than a value read from input, so decoding always takes the
                // next 64 bytes.
                int arraySize = 64;
                final byte[] data = new byte[arraySize];
                in.read(data);
                return new P256AesGcmCurvePublic(data);
            } catch (Exception e) {
                // Read and construction failures become a 'Body error' connection drop, which the
                // hierarchy codecs rethrow unchanged.
                throw new SecurityConnectionDropException("Body error: " + e.getMessage());
            }

        }
    };
    /**
     * The same array passed to the constructor and returned by getData; modifying it through
     * either changes equality and hash for this key.
     */
    protected final  byte[] data;

    public P256AesGcmCurvePublic(byte[] data) {
        if (data == null) throw new NullPointerException("Field 'data' cannot be null.");
        // Checked before storing, e.g. a 65-byte array is refused here instead of writing an extra
        // byte into every encoding.
        if (data.length != 64) throw new IllegalArgumentException("Array length for field 'data' must be 64 but was " + data.length);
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
        // Scans all 64 bytes on every call.
        for (byte b : data) if (b == el) return true;
        // Only reached after all bytes were compared without a match; a hit returns immediately.
        return false;
    }

    // SERIALIZATION METHODS
    //////////////////////////////////////////////////////

    public static final FastMetaType<P256AesGcmCurvePublic> META = new FastMetaType<P256AesGcmCurvePublic>() {
        @Override
        public void serialize(MetaContext context, P256AesGcmCurvePublic obj, DataOut out) {
            // Delegates straight to the body codec, so no tag precedes the 64 bytes on this path.
            P256AesGcmCurvePublic.META_BODY.serialize(context, obj, out);
        }

        @Override
        public P256AesGcmCurvePublic deserialize(MetaContext context, DataIn in) {
            try {
                // Errors from META_BODY are already connection-drop exceptions and leave through
                // the first catch with their 'Body error' message.
                return P256AesGcmCurvePublic.META_BODY.deserialize(context, in);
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
        if (!(o instanceof P256AesGcmCurvePublic)) return false;
        P256AesGcmCurvePublic that = (P256AesGcmCurvePublic) o;
        // Arrays.equals compares contents, so separate arrays with identical 64 bytes make equal
        // keys.
        return super.equals(o) && Arrays.equals(data, that.data);
    }

    @Override
    public int hashCode() {
        // Content-based Arrays.hashCode keeps equal keys hashing alike, consistent with equals.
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
        sb.add("P256AesGcmCurvePublic(");
        sb.add("data:").add(data); // custom for byte[] and byte[][] fields
        sb.add(')');
        return sb;
    }

}
