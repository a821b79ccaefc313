/*
 * Describes a struct: a base type id, an optional parent type id, an array of field descriptors
 * and an optional docId. META_BODY encodes the struct and META adds exception wrapping. Both
 * optional ids are flagged in one mask byte at the front, so the reader knows which of them follow
 * without needing a sentinel value. Field descriptors are encoded by AetherFieldDescriptor.META
 * and nested inside this struct's bytes.
 */
package io.aether.api.aether_reflection;

import io.aether.net.fastMeta.DeserializerPackNumber;
import io.aether.net.fastMeta.FastMetaType;
import io.aether.net.fastMeta.MNullable;
import io.aether.net.fastMeta.MetaContext;
import io.aether.net.fastMeta.Pack;
import io.aether.net.fastMeta.SecurityConnectionDropException;
import io.aether.net.fastMeta.SerializerPackNumber;
import io.aether.utils.AString;
import io.aether.utils.ToString;
import io.aether.utils.dataio.DataIn;
import io.aether.utils.dataio.DataOut;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Objects;

public class AetherStructDescriptor implements ToString{

    public static final FastMetaType<AetherStructDescriptor> META_BODY=new FastMetaType<AetherStructDescriptor>() {
        @Override
        public void serialize(MetaContext context, AetherStructDescriptor obj, DataOut out) {
            // a set bit in the mask marks an absent (null) optional field
            byte mask=0;
            // Bit 0 flags a missing parentTypeId and bit 1 a missing docId. Both null gives mask
            // 3, and only docId present gives mask 1.
            if(obj.parentTypeId==null){mask|=1;}
            if(obj.docId==null){mask|=2;}
            out.writeByte(mask);
            // baseTypeId is always written, right after the mask, because it has no null form.
            SerializerPackNumber.INSTANCE.put(out,obj.baseTypeId);
            if(obj.parentTypeId!=null){SerializerPackNumber.INSTANCE.put(out,obj.parentTypeId);}
            SerializerPackNumber.INSTANCE.put(out,obj.fields.length);
            for(AetherFieldDescriptor i : obj.fields){
                AetherFieldDescriptor.META.serialize(context,i, out);
            }
            // docId is written last, after the fields array, so a reader reaches it only after
            // every field descriptor has been decoded.
            if(obj.docId!=null){SerializerPackNumber.INSTANCE.put(out,obj.docId);}
        }

        @Override
        public AetherStructDescriptor deserialize(MetaContext context,DataIn in) {
            try{
                byte mask=in.readByte();
                final long baseTypeId=DeserializerPackNumber.INSTANCE.put(in).longValue();
                final Long parentTypeId;
                // parentTypeId is read only when mask bit 0 is clear, and it must come straight
                // after baseTypeId to match the write order.
                if((mask&1)==0){
                    parentTypeId=DeserializerPackNumber.INSTANCE.put(in).longValue();
                }else{
                    parentTypeId=null;
                }
                // The field count is read as an int, and a count of zero gives an empty fields
                // array.
                int arraySize=DeserializerPackNumber.INSTANCE.put(in).intValue();
                ArrayList<AetherFieldDescriptor> fieldsList=new ArrayList<>();
                for(int i=0;i<arraySize;++i){
                    fieldsList.add(AetherFieldDescriptor.META.deserialize(context,in));
                }
                AetherFieldDescriptor[] fields=fieldsList.toArray(new AetherFieldDescriptor[0]);
                final Long docId;
                // When bit 1 is clear, docId follows the fields; when it is set, nothing more is
                // read for this struct.
                if((mask&2)==0){
                    docId=DeserializerPackNumber.INSTANCE.put(in).longValue();
                }else{
                    docId=null;
                }
                return new AetherStructDescriptor(baseTypeId,parentTypeId,fields,docId);
            }catch (Exception e){
                // Any read failure, including one from a nested field decoder, becomes a
                // SecurityConnectionDropException that carries the original message.
                throw new SecurityConnectionDropException("Body error: "+e.getMessage());
            }
        }

    };

    public static final FastMetaType<AetherStructDescriptor> META=new FastMetaType<AetherStructDescriptor>() {

        @Override
        public void serialize(MetaContext context, AetherStructDescriptor obj, DataOut out) {
            META_BODY.serialize(context,obj, out);
        }

        @Override
        public AetherStructDescriptor deserialize(MetaContext context, DataIn in) {
            // A SecurityConnectionDropException from META_BODY passes through as is; any other
            // exception is reported as a "Hierarchy error".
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
     * Only fields is null-checked; parentTypeId and docId may be null and are then encoded through
     * the mask. The array is stored as given, so changes to it after construction show in
     * getFields, equals and hashCode.
     */
    public AetherStructDescriptor(@Pack long baseTypeId,@Pack Long parentTypeId,AetherFieldDescriptor[] fields,@Pack Long docId) {
        if (fields == null) {
            throw new NullPointerException("Field 'fields' cannot be null.");
        }
        this.baseTypeId=baseTypeId;
        this.parentTypeId=parentTypeId;
        this.fields=fields;
        this.docId=docId;
    }

    protected final @Pack long baseTypeId;

    public long getBaseTypeId(){
        return baseTypeId;
    }

    protected final @MNullable @Pack Long parentTypeId;

    public Long getParentTypeId(){
        return parentTypeId;
    }

    protected final AetherFieldDescriptor[] fields;

    public AetherFieldDescriptor[] getFields(){
        return fields;
    }

    /**
     * Performs a linear scan using equals, so field descriptors match by value rather than by
     * identity.
     */
    public boolean fieldsContains(AetherFieldDescriptor el){
        return Arrays.asList(fields).contains(el);
    }

    protected final @MNullable @Pack Long docId;

    public Long getDocId(){
        return docId;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o)return true;
        if (o == null || !(o instanceof AetherStructDescriptor)) return false;
        AetherStructDescriptor that = (AetherStructDescriptor)o;
        // The field arrays compare element by element through Arrays.equals; the nullable Longs
        // compare by value, and two nulls count as equal.
        return Objects.equals(baseTypeId,that.baseTypeId) && Objects.equals(parentTypeId,that.parentTypeId) && Arrays.equals(fields,that.fields) && Objects.equals(docId,that.docId);
    }

    @Override
    public int hashCode() {
        // Hashes the fields array by its contents to stay consistent with equals.
        return Objects.hash(baseTypeId,parentTypeId,Arrays.hashCode(fields),docId);
    }

    @Override
    public String toString() {
        return toString2();
    }

    /**
     * Appends AetherStructDescriptor(baseTypeId:..., parentTypeId:..., fields:..., docId:...) to
     * sb and returns the same builder.
     */
    @Override
    public AString toAString(AString sb) {
        sb.add("AetherStructDescriptor(");
        sb.add("baseTypeId:");sb.add(baseTypeId);
        sb.add(", ");sb.add("parentTypeId:");sb.add(parentTypeId);
        sb.add(", ");sb.add("fields:");sb.add(fields);
        sb.add(", ");sb.add("docId:");sb.add(docId);
        sb.add(')');
        return sb;
    }

}
