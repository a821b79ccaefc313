/*
 * Represents a type descriptor that can be written to and read from a byte stream. It holds a
 * numeric id and an optional doc id. META writes one tag byte and then the body of the subtype
 * chosen by getAetherTypeId. Reading takes the tag back and hands the rest of the stream to that
 * subtype's META_BODY, so both sides must use the same tags 1 to 4. Any read failure surfaces as
 * SecurityConnectionDropException.
 */
package io.aether.api.aether_reflection;

import io.aether.net.fastMeta.FastMetaHierarchyType;
import io.aether.net.fastMeta.FastMetaType;
import io.aether.net.fastMeta.MNullable;
import io.aether.net.fastMeta.MetaContext;
import io.aether.net.fastMeta.Pack;
import io.aether.net.fastMeta.SecurityConnectionDropException;
import io.aether.utils.AString;
import io.aether.utils.ToString;
import io.aether.utils.dataio.DataIn;
import io.aether.utils.dataio.DataOut;

import java.util.Objects;

public abstract class AetherTypeDescriptor implements ToString, FastMetaHierarchyType {

    @Override
    public int getAetherTypeId() {
        // The base value -1 matches no case in META.serialize, so a descriptor reporting it
        // reaches the IllegalStateException there.
        return -1;
    }

    public static final FastMetaType<AetherTypeDescriptor> META = new FastMetaType<>() {
        @Override public void serialize(MetaContext context, AetherTypeDescriptor value, DataOut out) {
            // The tag goes out before the body so the reader can pick a subtype first; an id of 3,
            // for example, writes the byte 3 and then the AetherStreamType body.
            out.writeByte(value.getAetherTypeId());
            switch(value.getAetherTypeId()) {
                case 1: AetherBaseType.META_BODY.serialize(context, (AetherBaseType)value, out); return;
                case 2: AetherArrayType.META_BODY.serialize(context, (AetherArrayType)value, out); return;
                case 3: AetherStreamType.META_BODY.serialize(context, (AetherStreamType)value, out); return;
                case 4: AetherNullableType.META_BODY.serialize(context, (AetherNullableType)value, out); return;
                default:
            }
            throw new IllegalStateException("Cannot serialize 'AetherTypeDescriptor' with unknown type id " +value.getAetherTypeId());
        }

        @Override public AetherTypeDescriptor deserialize(MetaContext context, DataIn in) {
            try {
                // The tag is read unsigned, so it lies in 0 to 255; only 1 to 4 select a subtype,
                // and any other value, such as 0, falls through to the throw below.
                int id = in.readUByte();
                switch (id) {
                    case 1:
                        return AetherBaseType.META_BODY.deserialize(context, in);
                    case 2:
                        return AetherArrayType.META_BODY.deserialize(context, in);
                    case 3:
                        return AetherStreamType.META_BODY.deserialize(context, in);
                    case 4:
                        return AetherNullableType.META_BODY.deserialize(context, in);
                }
                throw new IllegalStateException("Bad type id " + id + " for type 'AetherTypeDescriptor'");
            } catch (SecurityConnectionDropException se) {
                throw se;
            } catch(Exception e) {
                throw new SecurityConnectionDropException("Hierarchy error: " + e.getMessage());
            }
        }
    };
    protected final @Pack long id;
    /**
     * May be null; equals and hashCode go through Objects helpers, so they accept a null docId.
     */
    @MNullable protected final @Pack Long docId;

    public AetherTypeDescriptor(@Pack long id, @Pack Long docId) {
        this.id = id;
        this.docId = docId;
    }

    public long getId() { return id; }

    public Long getDocId() { return docId; }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Any AetherTypeDescriptor is accepted whatever its concrete class, and only id and docId
        // are compared.
        if (o == null || !(o instanceof AetherTypeDescriptor)) return false;
        AetherTypeDescriptor that = (AetherTypeDescriptor) o;return Objects.equals(id, that.id) &&
                Objects.equals(docId, that.docId);
    }

    @Override
    public int hashCode() {
        return Objects.hash(id, docId);
    }

    @Override
    public String toString() {
        return toString2();
    }

    @Override
    public AString toAString(AString sb) {
        sb.add("AetherTypeDescriptor(");
        sb.add("id:"); sb.add(id); sb.add(", ");
        sb.add("docId:"); sb.add(docId);sb.add(')');
        return sb;
    }
}
