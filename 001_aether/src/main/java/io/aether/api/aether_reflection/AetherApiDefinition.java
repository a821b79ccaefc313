/*
 * Describes an API by a numeric id, a nameId, an array of method descriptors and an optional
 * docId, with a binary codec and element-wise equality. META_BODY first writes a mask byte whose
 * bit 0 is set when docId is null. It then writes id, nameId, the method count, each method
 * through AetherMethodDescriptor.META, and docId last, only when present. Deserialization reads
 * the fields in exactly that order. META delegates to META_BODY and converts any other exception
 * into SecurityConnectionDropException, so callers see decoding failures as that single type.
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

public class AetherApiDefinition implements ToString {
    public static final FastMetaType<AetherApiDefinition> META_BODY = new FastMetaType<AetherApiDefinition>() {

        public void serialize(MetaContext context, AetherApiDefinition obj, DataOut out) {
            // Bit 0 tells the reader whether a trailing docId follows. The other bits stay zero
            // and the reader never looks at them.
            byte mask = 0;
            if(obj.docId == null) mask|=0b00000001;
            out.writeByte(mask);
            SerializerPackNumber.INSTANCE.put(out, obj.id);
            SerializerPackNumber.INSTANCE.put(out, obj.nameId);
            // The count comes before the descriptors so the reader knows how many to read; two
            // methods are written as count 2 followed by two encoded descriptors.
            SerializerPackNumber.INSTANCE.put(out, obj.methods.length);
            for(AetherMethodDescriptor method : obj.methods) AetherMethodDescriptor.META.serialize(context,method, out);
            if(obj.docId != null) SerializerPackNumber.INSTANCE.put(out, obj.docId);
        }

        public AetherApiDefinition deserialize(MetaContext context, DataIn in) {
            try {
                final byte mask = in.readByte();
                // Fields must be read in the order serialize writes them: mask, id, nameId, count,
                // methods, then the optional docId.
                long id = DeserializerPackNumber.INSTANCE.put(in).longValue();
                long nameId = DeserializerPackNumber.INSTANCE.put(in).longValue();
                // A count of zero or below leaves the loop unrun and produces an empty methods
                // array.
                int arraySize = DeserializerPackNumber.INSTANCE.put(in).intValue();
                ArrayList<AetherMethodDescriptor> methodsList = new ArrayList<>();
                for (int i = 0; i < arraySize; i++) {
                    methodsList.add(AetherMethodDescriptor.META.deserialize(context, in));
                }
                AetherMethodDescriptor[] methods = methodsList.toArray(new AetherMethodDescriptor[0]);
                Long docId;
                // A clear bit means a docId was written; a set bit leaves docId null and reads
                // nothing more.
                if ((mask & 0b00000001) == 0) {
                    docId = DeserializerPackNumber.INSTANCE.put(in).longValue();
                } else {
                    docId = null;
                }
                return new AetherApiDefinition(id, nameId, methods, docId);
            }catch (Exception e){
                throw new SecurityConnectionDropException("Body error: "+e.getMessage());
            }
        }
    };

    public static final FastMetaType<AetherApiDefinition> META = new FastMetaType<AetherApiDefinition>() {


        public void serialize(MetaContext context,AetherApiDefinition obj, DataOut out) {
            META_BODY.serialize(context, obj, out);
        }

        public AetherApiDefinition deserialize(MetaContext context, DataIn in) {
            try{
                return META_BODY.deserialize(context, in);
            }catch (SecurityConnectionDropException se){
                throw se;
            }catch (Exception e){
                throw new SecurityConnectionDropException("Hierarchy error: "+e.getMessage());
            }
        }
    };

    protected final @Pack long id;
    protected final @Pack long nameId;
    /**
     * The array is stored and returned by reference, so changes made through getMethods also
     * change equals and hashCode.
     */
    protected final AetherMethodDescriptor[] methods;
    protected final @Pack @MNullable Long docId;

    /**
     * Only methods is checked for null; an empty array is accepted and docId may be null.
     */
    public AetherApiDefinition(@Pack long id, @Pack long nameId, AetherMethodDescriptor[] methods, @Pack Long docId) {
        if(methods == null) throw new NullPointerException("Field 'methods' cannot be null.");
        this.id = id;
        this.nameId = nameId;
        this.methods = methods;
        this.docId = docId;
    }


    public long getId() {
        return id;
    }
    public long getNameId() {
        return nameId;
    }
    public AetherMethodDescriptor[] getMethods() {
        return methods;
    }
    /**
     * Linear search that relies on the descriptors' equals.
     */
    public boolean methodsContains(AetherMethodDescriptor el){
        return Arrays.asList(methods).contains(el);
    }

    public Long getDocId() {
        return docId;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || !(o instanceof AetherApiDefinition)) return false;
        AetherApiDefinition that = (AetherApiDefinition) o;
        // Methods are compared element by element, so two definitions whose descriptors are equal
        // and in the same order count as equal.
        return Objects.equals(id, that.id) &&
                Objects.equals(nameId, that.nameId) &&
                Arrays.equals(methods, that.methods) &&
                Objects.equals(docId, that.docId);
    }

    @Override
    public int hashCode() {
        // Hashing the array's elements keeps hashCode consistent with the element-wise equals
        // above.
        return Objects.hash(id, nameId, Arrays.hashCode(methods), docId);
    }

    @Override
    public String toString() {
        return toString2();
    }

    @Override
    public AString toAString(AString sb) {
        sb.add("AetherApiDefinition(");
        sb.add("id:");
        sb.add(id);
        sb.add(", ");
        sb.add("nameId:");
        sb.add(nameId);
        sb.add(", ");
        sb.add("methods:");
        sb.add(methods);
        sb.add(", ");
        sb.add("docId:");
        sb.add(docId);
        sb.add(')');
        return sb;
    }
}
