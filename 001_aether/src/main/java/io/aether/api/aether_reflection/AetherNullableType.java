/*
 * Describes a nullable wrapper type: an AetherTypeDescriptor that also carries the id of the
 * wrapped type. META_BODY encodes it as a null mask followed by packed numbers, and META adds
 * exception wrapping. The id and optional docId belong to the superclass; this class adds only
 * wrappedTypeId.
 */
package io.aether.api.aether_reflection;

import io.aether.net.fastMeta.DeserializerPackNumber;
import io.aether.net.fastMeta.FastMetaHierarchyType;
import io.aether.net.fastMeta.FastMetaType;
import io.aether.net.fastMeta.MetaContext;
import io.aether.net.fastMeta.Pack;
import io.aether.net.fastMeta.SecurityConnectionDropException;
import io.aether.net.fastMeta.SerializerPackNumber;
import io.aether.utils.AString;
import io.aether.utils.ToString;
import io.aether.utils.dataio.DataIn;
import io.aether.utils.dataio.DataOut;

import java.util.Objects;

public class AetherNullableType extends AetherTypeDescriptor implements ToString, FastMetaHierarchyType{

    /**
     * Fixed subtype id for this class, distinct from the 3 returned by AetherStreamType.
     */
    @Override
    public int getAetherTypeId() {
        return 4;
    }

    public static final FastMetaType<AetherNullableType> META_BODY=new FastMetaType<AetherNullableType>() {
        // Writes the mask byte, the packed id, the packed docId only when it is present, and then
        // the packed wrappedTypeId. For example, id 7, docId null and wrappedTypeId 2 give mask 1
        // followed by packed 7 and packed 2, with no docId bytes.
        @Override
        public void serialize(MetaContext context, AetherNullableType obj, DataOut out) {
            // a set bit in the mask marks an absent (null) optional field
            byte mask=0;
            if(obj.docId==null){mask|=1;}
            out.writeByte(mask);
            SerializerPackNumber.INSTANCE.put(out,obj.id);
            if(obj.docId!=null){SerializerPackNumber.INSTANCE.put(out,obj.docId);}
            SerializerPackNumber.INSTANCE.put(out,obj.wrappedTypeId);
        }

        @Override
        public AetherNullableType deserialize(MetaContext context,DataIn in) {
            try{
                byte mask=in.readByte();
                final long id=DeserializerPackNumber.INSTANCE.put(in).longValue();
                final Long docId;
                // When bit 0 is clear, docId follows the id; it must be read here, before
                // wrappedTypeId, to match the write order.
                if((mask&1)==0){
                    docId=DeserializerPackNumber.INSTANCE.put(in).longValue();
                }else{
                    docId=null;
                }
                final long wrappedTypeId=DeserializerPackNumber.INSTANCE.put(in).longValue();
                return new AetherNullableType(id,docId,wrappedTypeId);
            }catch (Exception e){
                // Any read failure becomes a SecurityConnectionDropException that carries the
                // original message.
                throw new SecurityConnectionDropException("Body error: "+e.getMessage());
            }
        }

    };

    public static final FastMetaType<AetherNullableType> META=new FastMetaType<AetherNullableType>() {

        @Override
        public void serialize(MetaContext context, AetherNullableType obj, DataOut out) {
            META_BODY.serialize(context,obj, out);
        }

        @Override
        public AetherNullableType deserialize(MetaContext context, DataIn in) {
            try{
                return META_BODY.deserialize(context,in);
            }catch (SecurityConnectionDropException se){
                throw se;
            }catch (Exception e){
                throw new SecurityConnectionDropException("Hierarchy error: "+e.getMessage());
            }
        }

    };

    /**
     * id and docId are handed to AetherTypeDescriptor; docId may be null, and it is then encoded
     * only through the mask bit.
     */
    public AetherNullableType(@Pack long id,@Pack Long docId,@Pack long wrappedTypeId) {
        super(id,docId);
        this.wrappedTypeId=wrappedTypeId;
    }

    protected final @Pack long wrappedTypeId;

    public long getWrappedTypeId(){
        return wrappedTypeId;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o)return true;
        if (o == null || !(o instanceof AetherNullableType)) return false;
        AetherNullableType that = (AetherNullableType)o;
        // Requires super.equals and also compares id, docId and wrappedTypeId directly; the
        // primitive longs are boxed for Objects.equals, which compares them by value.
        return super.equals(o) && Objects.equals(id,that.id) && Objects.equals(docId,that.docId) && Objects.equals(wrappedTypeId,that.wrappedTypeId);
    }

    @Override
    public int hashCode() {
        // Mixes the superclass hash with the same fields that equals checks, so equal objects hash
        // equally.
        return Objects.hash(super.hashCode(),id, docId,wrappedTypeId);
    }

    @Override
    public String toString() {
        return toString2();
    }

    @Override
    public AString toAString(AString sb) {
        sb.add("AetherNullableType(");
        sb.add("id:");sb.add(id);
        sb.add(", ");sb.add("docId:");sb.add(docId);
        sb.add(", ");sb.add("wrappedTypeId:");sb.add(wrappedTypeId);
        sb.add(')');
        return sb;
    }

}
