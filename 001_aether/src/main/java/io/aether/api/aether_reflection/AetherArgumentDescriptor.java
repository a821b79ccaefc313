/*
 * Describes one argument by nameId, typeId and an optional docId, using the same binary layout as
 * AetherApiDefinition without the id and the method list. META_BODY writes a mask byte whose bit 0
 * marks a null docId, then the two packed numbers, then docId only when present. It wraps any read
 * failure as a "Body error". META delegates to META_BODY, passes SecurityConnectionDropException
 * through untouched and rewraps any other exception as a "Hierarchy error".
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

import java.util.Objects;

public class AetherArgumentDescriptor implements ToString {
    public static final FastMetaType<AetherArgumentDescriptor> META_BODY = new FastMetaType<AetherArgumentDescriptor>() {

        public void serialize(MetaContext context, AetherArgumentDescriptor obj, DataOut out) {
            byte mask = 0;
            // Bit 0 of the mask is set when docId is null. With docId null the output is mask 1,
            // nameId, typeId; with docId 7 it is mask 0, nameId, typeId, 7.
            if(obj.docId == null) mask|=0b00000001;
            out.writeByte(mask);
            SerializerPackNumber.INSTANCE.put(out, obj.nameId);
            SerializerPackNumber.INSTANCE.put(out, obj.typeId);
            if(obj.docId != null) SerializerPackNumber.INSTANCE.put(out, obj.docId);
        }

        public AetherArgumentDescriptor deserialize(MetaContext context, DataIn in) {
            try {
                // Reads the fields in the order serialize writes them; the trailing docId is
                // consumed only when bit 0 is clear.
                final byte mask = in.readByte();
                long nameId = DeserializerPackNumber.INSTANCE.put(in).longValue();
                long typeId = DeserializerPackNumber.INSTANCE.put(in).longValue();
                Long docId;
                if ((mask & 0b00000001) == 0) {
                    docId = DeserializerPackNumber.INSTANCE.put(in).longValue();
                } else {
                    docId = null;
                }
                return new AetherArgumentDescriptor(nameId, typeId, docId);
            }catch (Exception e){
                throw new SecurityConnectionDropException("Body error: "+e.getMessage());
            }
        }
    };

    public static final FastMetaType<AetherArgumentDescriptor> META = new FastMetaType<AetherArgumentDescriptor>() {


        public void serialize(MetaContext context,AetherArgumentDescriptor obj, DataOut out) {
            META_BODY.serialize(context, obj, out);
        }

        public AetherArgumentDescriptor deserialize(MetaContext context, DataIn in) {
            try{
                return META_BODY.deserialize(context, in);
            }catch (SecurityConnectionDropException se){
                throw se;
            }catch (Exception e){
                throw new SecurityConnectionDropException("Hierarchy error: "+e.getMessage());
            }
        }
    };

    protected final @Pack long nameId;
    protected final @Pack long typeId;
    /**
     * Null means absent and is encoded only through the mask bit, never as a value.
     */
    protected final @Pack @MNullable Long docId;

    /**
     * No checks are made: any nameId and typeId are accepted, and docId may be null.
     */
    public AetherArgumentDescriptor(@Pack long nameId, @Pack long typeId, @Pack Long docId) {
        this.nameId = nameId;
        this.typeId = typeId;
        this.docId = docId;
    }

    public long getNameId() {
        return nameId;
    }

    public long getTypeId() {
        return typeId;
    }

    public Long getDocId() {
        return docId;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || !(o instanceof AetherArgumentDescriptor)) return false;
        AetherArgumentDescriptor that = (AetherArgumentDescriptor) o;
        // All three fields take part, so descriptors that differ only in whether docId is null are
        // not equal.
        return Objects.equals(nameId, that.nameId) &&
                Objects.equals(typeId, that.typeId) &&
                Objects.equals(docId, that.docId);
    }

    @Override
    public int hashCode() {
        // Hashes the same three fields that equals compares, which keeps the two methods
        // consistent.
        return Objects.hash(nameId, typeId, docId);
    }

    @Override
    public String toString() {
        return toString2();
    }

    @Override
    public AString toAString(AString sb) {
        sb.add("AetherArgumentDescriptor(");
        sb.add("nameId:");
        sb.add(nameId);
        sb.add(", ");
        sb.add("typeId:");
        sb.add(typeId);
        sb.add(", ");
        sb.add("docId:");
        sb.add(docId);
        sb.add(')');
        return sb;
    }
}
