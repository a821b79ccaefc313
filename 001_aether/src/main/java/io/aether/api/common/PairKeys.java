/*
 * Abstract root of a family of key-pair types. Its META writes and reads a one-byte type tag
 * followed by the body of the matching subtype. Four tags are handled: 1 for PairKeysAsym, 2 for
 * PairKeysAsymSigned, 3 for PairKeysSign and 4 for PairKeysSym. Each subtype's getAetherTypeId
 * must return its tag so that serialize reaches the right branch.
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

public abstract class PairKeys implements ToString, FastMetaHierarchyType {
    @Override
    public int getAetherTypeId() {
        // -1 is not one of the handled tags, so an object that does not override this falls into
        // the default branch and fails to serialize.
        return -1;
    }


    /**
     * FastMeta serializer/deserializer definition
     */
    public static final FastMetaType<PairKeys> META = new FastMetaType<PairKeys>() {
        @Override
        public void serialize(MetaContext context, PairKeys obj, DataOut out) {
            // The tag goes out before the body so that deserialize can choose the subtype reader
            // before consuming anything else.
            out.writeByte(obj.getAetherTypeId());
            switch (obj.getAetherTypeId()) {
                case 1: PairKeysAsym.META_BODY.serialize(context, (PairKeysAsym)obj, out); break;
                case 2: PairKeysAsymSigned.META_BODY.serialize(context, (PairKeysAsymSigned)obj, out); break;
                case 3: PairKeysSign.META_BODY.serialize(context, (PairKeysSign)obj, out); break;
                case 4: PairKeysSym.META_BODY.serialize(context, (PairKeysSym)obj, out); break;
                default:throw new IllegalStateException("Cannot serialize 'PairKeys' with unknown type id " + obj.getAetherTypeId());
            }
        }

        @Override
        public PairKeys deserialize(MetaContext context, DataIn in) {
            try {

                // The tag is read unsigned, from 0 to 255. Any value other than 1 to 4 throws, and
                // the catch below turns that into a "Hierarchy error".
                int typeId = in.readUByte();
                switch (typeId) {
                    case 1: return PairKeysAsym.META_BODY.deserialize(context, in);
                    case 2: return PairKeysAsymSigned.META_BODY.deserialize(context, in);
                    case 3: return PairKeysSign.META_BODY.deserialize(context, in);
                    case 4: return PairKeysSym.META_BODY.deserialize(context, in);
                    default:throw new IllegalStateException("Bad type id " + typeId + " for type 'PairKeys'");
                }

            } catch (SecurityConnectionDropException se) {
                throw se;
            } catch (Exception e) {
                throw new SecurityConnectionDropException("Hierarchy error: " + e.getMessage());
            }
        }
    };

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof PairKeys)) return false;
        PairKeys that = (PairKeys) o;
        // The base class holds no fields, so any two PairKeys are equal at this level. Subclasses
        // combine this result with their own field checks.
        return true;
    }

    @Override
    public int hashCode() {
        // A constant 0 stays consistent with equals; subclasses mix it into their own hash.
        return 0;
    }

    @Override
    public String toString() {
        return toString2();
    }

    @Override
    public AString toAString(AString sb) {
        sb.add("PairKeys(");
        sb.add(')');
        return sb;
    }


}
