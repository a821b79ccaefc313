/*
 * Holds a 32-byte symmetric key and gives it a binary form. META_BODY writes or reads exactly 32
 * raw bytes with no length prefix, and META delegates to it, turning any other failure into a
 * SecurityConnectionDropException. Every deserialized instance goes through the constructor, so
 * the null and length checks apply to wire input as well. Equality and hashing combine the
 * superclass result with the key's contents.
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

public class SodiumChacha20Poly1305 extends KeySymmetric implements ToString, FastMetaHierarchyType
{
    /**
     * Constant type identifier reported for this concrete class through FastMetaHierarchyType.
     */
    public int getAetherTypeId(){ return 6; }
    /* Fields */
    protected final byte[] data;
    /* Constructors */

    /**
     * Construct SodiumChacha20Poly1305. Fields order is [data].
     * @param data of type byte[32]
     */
    public SodiumChacha20Poly1305(byte[] data) {
        super( );
        if(data == null) throw new NullPointerException("Field 'data' cannot be null.");
        if(data.length != 32) throw new IllegalArgumentException("Array length for field 'data' must be 32 but was "+data.length);
        // The caller's array is stored as is, not copied, so later writes to it by the caller
        // change this key.
        this.data = data;
    }

    /* Getters */

    /**
     * Getter for field data
     * @return byte[32]
     */
    public byte[] getData() {
        // Returns the stored array itself, so writing into it changes this key and its equals and
        // hashCode results.
        return data;
    }


    /* Serialization metadata */

    /**
     * Metadata for payload-only (de)serialization in SodiumChacha20Poly1305
     */
    public static final FastMetaType<SodiumChacha20Poly1305> META_BODY = new FastMetaType<SodiumChacha20Poly1305>() {
        @Override
        public void serialize(MetaContext ctx, SodiumChacha20Poly1305 obj, DataOut out) {
            // No length is written to the stream, and the reader always consumes 32 bytes, so any
            // other length would shift every field that follows.
            if (obj.data.length != 32)
                throw new IllegalArgumentException("Array length is bad for obj.data=="+obj.data.length+" but must be 32");
            out.write(obj.data);
        }

        @Override
        public SodiumChacha20Poly1305 deserialize(MetaContext ctx, DataIn in) {
            try {
                int arraySize = 32;
                byte[] data = new byte[arraySize];
                in.read(data);

                return new SodiumChacha20Poly1305(data);
            } catch (Exception e){
                // Read failures and constructor rejections both end up here and keep only their
                // message text.
                throw new SecurityConnectionDropException("Body error: "+e.getMessage());
            }
        }
    };

    /**
     * Metadata for SodiumChacha20Poly1305
     */
    public static final FastMetaType<SodiumChacha20Poly1305> META = new FastMetaType<SodiumChacha20Poly1305>() {
        @Override
        public void serialize(MetaContext ctx, SodiumChacha20Poly1305 obj, DataOut out) {
            META_BODY.serialize(ctx, obj, out);
        }

        @Override
        public SodiumChacha20Poly1305 deserialize(MetaContext ctx, DataIn in) {
            try {
                return META_BODY.deserialize(ctx, in);
            }
            catch (SecurityConnectionDropException se){
                throw se;
            }
            catch (Exception e){
                throw new SecurityConnectionDropException("Hierarchy error: "+e.getMessage());
            }
        }
    };
    /* Utils */

    public boolean dataContains(byte el) {
        // Scans the key bytes on every call. Returns true if any byte equals el.
        for (byte b : this.data) if (b == el) return true;
        return false;
    }



    /* java internal */

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || !(o instanceof SodiumChacha20Poly1305)) return false;
        SodiumChacha20Poly1305 that = (SodiumChacha20Poly1305) o;
        // Arrays.equals compares contents, so two instances backed by different arrays that hold
        // the same 32 bytes are equal.
        return super.equals(o) && Arrays.equals(this.data, that.data);
    }

    @Override
    public int hashCode() {
        // Content-based hash, consistent with the content-based equals above.
        return Objects.hash( super.hashCode(), Arrays.hashCode(data));
    }

    @Override
    public String toString() {
        return toString2();
    }

    @Override
    public AString toAString(AString sb) {
        sb.add("SodiumChacha20Poly1305(");
        sb.add("data:") .add(data) .add(')');
        return sb;
    }
}
