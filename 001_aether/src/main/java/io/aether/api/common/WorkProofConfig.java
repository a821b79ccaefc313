/*
 * Abstract base for work-proof settings that exposes cost, pool size and maximum hash value, plus
 * a polymorphic codec. META writes the subclass's type id as one byte and then that subclass's
 * body. On reading, it takes the unsigned byte and dispatches on it. Only id 1, WorkProofBCrypt,
 * is handled in either direction; any other id throws.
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

public abstract class WorkProofConfig implements ToString, FastMetaHierarchyType
{
    /**
     * -1 is what this base type reports; serialize would reach its default branch and throw for
     * it.
     */
    public int getAetherTypeId(){ return -1; }
    /* Constructors */

    /**
     * Construct WorkProofConfig. Fields order is [].
     */
    public WorkProofConfig() { super(); }

    /* Getters */

    public abstract byte getCostBCrypt();

    public abstract byte getPoolSize();

    public abstract int getMaxHashVal();


    /* Serialization metadata */

    /**
     * Metadata for WorkProofConfig
     */
    public static final FastMetaType<WorkProofConfig> META = new FastMetaType<WorkProofConfig>() {
        @Override
        public void serialize(MetaContext ctx, WorkProofConfig obj, DataOut out) {
            // The tag goes first so deserialize can choose the body reader before reading any
            // fields.
            out.writeByte(obj.getAetherTypeId());
            switch (obj.getAetherTypeId()){
                case 1 -> WorkProofBCrypt.META_BODY.serialize(ctx, (WorkProofBCrypt) obj, out);
                default -> throw new IllegalStateException(
                        "Cannot serialize 'WorkProofConfig' with unknown type id "+obj.getAetherTypeId());
            }
        }
        @Override
        public WorkProofConfig deserialize(MetaContext ctx, DataIn in) {
            try {
                // readUByte yields 0..255, so no negative id such as -1 can be read back.
                int typeId = in.readUByte();
                WorkProofConfig config;
                switch (typeId) {
                    case 1 -> config = WorkProofBCrypt.META_BODY.deserialize(ctx, in);
                    // An unknown id leads into the generic catch below and is reported as a
                    // SecurityConnectionDropException.
                    default -> throw new IllegalStateException("Bad type id "+typeId+" for type 'WorkProofConfig'");
                }
                return config;
            } catch (SecurityConnectionDropException se){
                throw se;
            } catch (Exception e){
                throw new SecurityConnectionDropException("Hierarchy error: "+e.getMessage());
            }
        }
    };

    /* java internal */

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || !(o instanceof WorkProofConfig)) return false;
        WorkProofConfig that = (WorkProofConfig) o;
        // With no fields at this level, any two instances are equal here; subclasses add their own
        // field checks after calling super.equals.
        return true;
    }

    @Override
    public int hashCode() {
        // A constant hash is consistent with equals above, which treats all instances alike.
        return 0;
    }

    @Override
    public String toString() {
        return toString2();
    }

    @Override
    public AString toAString(AString sb) {
        sb.add("WorkProofConfig(");
        sb.add(')');
        return sb;
    }
}
