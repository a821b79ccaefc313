/*
 * Describes a stream type: an AetherTypeDescriptor that also carries an API id and a crypto flag.
 * META_BODY encodes it as a null mask, packed numbers and a flag byte, and META adds exception
 * wrapping. The id and optional docId are kept by the superclass, and this class holds the other
 * two values.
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

public class AetherStreamType extends AetherTypeDescriptor implements ToString, FastMetaHierarchyType{

    /**
     * Fixed subtype id for this class, distinct from the 4 returned by AetherNullableType.
     */
    @Override
    public int getAetherTypeId() {
        return 3;
    }

    public static final FastMetaType<AetherStreamType> META_BODY=new FastMetaType<AetherStreamType>() {
        // The write order is mask, id, optional docId, apiId and then the flag byte. For example,
        // id 5, docId 9, apiId 12 and isCrypto true give mask 0, packed 5, 9 and 12, then byte 1.
        @Override
        public void serialize(MetaContext context, AetherStreamType obj, DataOut out) {
            // a set bit in the mask marks an absent (null) optional field
            byte mask=0;
            if(obj.docId==null){mask|=1;}
            out.writeByte(mask);
            SerializerPackNumber.INSTANCE.put(out,obj.id);
            if(obj.docId!=null){SerializerPackNumber.INSTANCE.put(out,obj.docId);}
            SerializerPackNumber.INSTANCE.put(out,obj.apiId);
            // The flag takes a full byte: 1 for true and 0 for false.
            out.writeByte(obj.isCrypto?1:0);
        }

        @Override
        public AetherStreamType deserialize(MetaContext context,DataIn in) {
            try{
                byte mask=in.readByte();
                final long id=DeserializerPackNumber.INSTANCE.put(in).longValue();
                final Long docId;
                // docId is present only when mask bit 0 is clear, and it sits between id and apiId
                // in the stream.
                if((mask&1)==0){
                    docId=DeserializerPackNumber.INSTANCE.put(in).longValue();
                }else{
                    docId=null;
                }
                final long apiId=DeserializerPackNumber.INSTANCE.put(in).longValue();
                // Any positive byte reads as true; 0 reads as false, and so does any negative
                // byte.
                final boolean isCrypto=in.readByte()>0;
                return new AetherStreamType(id,docId,apiId,isCrypto);
            }catch (Exception e){
                throw new SecurityConnectionDropException("Body error: "+e.getMessage());
            }
        }

    };

    public static final FastMetaType<AetherStreamType> META=new FastMetaType<AetherStreamType>() {

        @Override
        public void serialize(MetaContext context, AetherStreamType obj, DataOut out) {
            META_BODY.serialize(context,obj, out);
        }

        @Override
        public AetherStreamType deserialize(MetaContext context, DataIn in) {
            // A "Body error" passes through unchanged; any other exception is reported as a
            // "Hierarchy error".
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
     * Only id and docId go to the superclass; docId may be null and is then signalled solely by
     * the mask bit.
     */
    public AetherStreamType(@Pack long id,@Pack Long docId,@Pack long apiId,boolean isCrypto) {
        super(id,docId);
        this.apiId=apiId;
        this.isCrypto=isCrypto;
    }

    protected final @Pack long apiId;

    public long getApiId(){
        return apiId;
    }

    protected final boolean isCrypto;

    public boolean isIsCrypto(){
        return isCrypto;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o)return true;
        if (o == null || !(o instanceof AetherStreamType)) return false;
        AetherStreamType that = (AetherStreamType)o;
        // Requires super.equals as well as equal id, docId, apiId and isCrypto; the primitives are
        // boxed for Objects.equals, which compares them by value.
        return super.equals(o) && Objects.equals(id,that.id) && Objects.equals(docId,that.docId) && Objects.equals(apiId,that.apiId) && Objects.equals(isCrypto,that.isCrypto);
    }

    @Override
    public int hashCode() {
        // Hashes the superclass hash together with every field that equals compares, keeping the
        // two consistent.
        return Objects.hash(super.hashCode(),id, docId,apiId,isCrypto);
    }

    @Override
    public String toString() {
        return toString2();
    }

    @Override
    public AString toAString(AString sb) {
        sb.add("AetherStreamType(");
        sb.add("id:");sb.add(id);
        sb.add(", ");sb.add("docId:");sb.add(docId);
        sb.add(", ");sb.add("apiId:");sb.add(apiId);
        sb.add(", ");sb.add("isCrypto:");sb.add(isCrypto);
        sb.add(')');
        return sb;
    }

}
