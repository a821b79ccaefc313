/*
 * Holds a fixed 32-byte public key as a KeyAsymmetricPublic subtype with hierarchy id 2, and moves
 * it to and from a byte stream. META_BODY writes or reads the raw 32 bytes with no length prefix.
 * META wraps META_BODY so that every failure while reading comes out as a
 * SecurityConnectionDropException. The constructor and the serializer both check the 32-byte
 * length, so each instance and each encoding it produces has the same size.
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

public class HydrogenCurvePublic extends KeyAsymmetricPublic implements ToString, FastMetaHierarchyType {
    @Override
    public int getAetherTypeId() {
        // Subtype tag within the hierarchy; any stored or sent encoding that carries this tag
        // depends on the value staying 2.
        return 2;
    }

    
    public static final FastMetaType<HydrogenCurvePublic> META_BODY = new FastMetaType<>() {
        @Override
        public void serialize(MetaContext context, HydrogenCurvePublic obj, DataOut out) {
            // The reader takes exactly 32 bytes with no length field, so a write of any other size
            // would shift every field that follows it in the stream.
            if(obj.data.length != 32) throw new IllegalArgumentException("Array length is bad for obj_53.data=="+obj.data.length+" but must be " + 32);
            out.write(obj.data);
        }
        @Override
        public HydrogenCurvePublic deserialize(MetaContext context, DataIn in) {
            try{
                // The size is fixed rather than read from the input, so the body on the wire is
                // always exactly 32 bytes.
                final int arraySize = 32;
                final var data = new byte[arraySize];
                in.read(data);
                return new HydrogenCurvePublic(data);
            }catch(Exception e){
                // A failure while reading or while building the key is rethrown as a
                // SecurityConnectionDropException whose message starts with "Body error: ".
                throw new SecurityConnectionDropException("Body error: "+e.getMessage());
            }
        }
    };

    
    public static final FastMetaType<HydrogenCurvePublic> META = new FastMetaType<>() {
        @Override
        public void serialize(MetaContext context, HydrogenCurvePublic obj, DataOut out){
            META_BODY.serialize(context, obj, out);
        }
        @Override
        public HydrogenCurvePublic deserialize(MetaContext context, DataIn in){
            try{
                return META_BODY.deserialize(context, in);
            }catch(SecurityConnectionDropException se){
                // Failures that are already wrapped pass through unchanged, so they keep their
                // "Body error" message and are not wrapped a second time.
                throw se;
            }catch(Exception e){
                throw new SecurityConnectionDropException("Hierarchy error: "+e.getMessage());
            }
        }
    };

    protected final byte[] data;

    public HydrogenCurvePublic(byte[] data) {
        if(data==null) throw new NullPointerException("Field 'data' cannot be null.");
        if(data.length != 32) throw new IllegalArgumentException("Array length for field 'data' must be " + 32 + " but was " + data.length);
        this.data = data;
    }

    @Override
    public byte[] getData(){ return data; }

    public boolean dataContains(byte el){
        // Linear scan over the 32 bytes that stops at the first match.
        for(byte b : data) if(b == el) return true;
        return false;
    }

    @Override
    public boolean equals(Object o){
        if(this == o) return true;
        if(o != null) if(o instanceof HydrogenCurvePublic){
            HydrogenCurvePublic that = (HydrogenCurvePublic) o;
            // Needs both the superclass check and byte-by-byte equality; two separate arrays
            // holding the same 32 bytes compare equal.
            return super.equals(o) && Arrays.equals(data, that.data);
        }
        return false;
    }

    @Override
    public int hashCode() {
        // Combines the superclass hash with the content hash of the bytes, so instances that are
        // equal under equals get the same hash.
        return Objects.hash(super.hashCode(), Arrays.hashCode(data));
    }

    @Override
    public String toString(){ return toString2(); }

    @Override
    public AString toAString(AString sb){
        sb.add("HydrogenCurvePublic(");
        sb.add("data:").add(data);
        sb.add(')');
        return sb;
    }
}
