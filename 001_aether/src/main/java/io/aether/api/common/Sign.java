/*
 * Serves as the abstract base for signatures and holds the dispatch that reads and writes them
 * behind a leading type byte. META.serialize writes the subtype's id as one byte and hands the
 * rest to that subtype's META_BODY. Its deserialize reads the byte unsigned and picks the matching
 * body reader. Ids 1, 2 and 3 map to SignAE_ED25519, SignHYDROGEN and SignP256AesGcm, and both
 * directions must list the same mapping.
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

/**
 * A cryptographic signature. Concrete subtypes are selected by their type id.
 */
public abstract class Sign implements ToString, FastMetaHierarchyType {
    /**
     * Returns -1, which matches no case in META, so only an override in a subtype yields an id
     * that META accepts.
     */
    @Override public int getAetherTypeId() { return -1; }

    /**
     * The raw signature data; its format depends on the algorithm.
     */
    public abstract byte[] getData();

    /**
     * Sign has no fields of its own, so any two Sign objects pass this check, and hashCode is a
     * constant 0.
     */
    @Override public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || !(o instanceof Sign)) return false;
        Sign that = (Sign) o;
        return true;
    }
    @Override public int hashCode() {
        return 0;
    }
    @Override public String toString() { return toString2(); }
    @Override public AString toAString(AString sb) {
        sb.add("Sign(");
        sb.add(')');
        return sb;
    }


    public static final FastMetaType<Sign> META = new FastMetaType<Sign>() {
        @Override public void serialize(MetaContext context, Sign obj, DataOut out) {
            out.writeByte(obj.getAetherTypeId());
            switch (obj.getAetherTypeId()) {
                case 1:
                    SignAE_ED25519.META_BODY.serialize(context, (SignAE_ED25519)obj, out);
                    break;
                case 2:
                    SignHYDROGEN.META_BODY.serialize(context, (SignHYDROGEN)obj, out);
                    break;
                case 3:
                    SignP256AesGcm.META_BODY.serialize(context, (SignP256AesGcm)obj, out);
                    break;
                default:
                    throw new IllegalStateException("Cannot serialize 'Sign' with unknown type id "+obj.getAetherTypeId());
            }
        }

        @Override public Sign deserialize(MetaContext context, DataIn in) {
            try {
                // Reading unsigned gives 0 to 255. A stream starting with byte 2 continues with
                // SignHYDROGEN's body, and any value other than 1, 2 or 3 ends in the Bad type id
                // error.
                final int typeId = in.readUByte();
                switch (typeId) {
                    case 1:
                        return SignAE_ED25519.META_BODY.deserialize(context, in);
                    case 2:
                        return SignHYDROGEN.META_BODY.deserialize(context, in);
                    case 3:
                        return SignP256AesGcm.META_BODY.deserialize(context, in);
                    default:
                        throw new IllegalStateException("Bad type id "+typeId+" for type 'Sign'");
                }
            } catch (SecurityConnectionDropException se) {
                throw se;
            } catch (Exception e) {
                throw new SecurityConnectionDropException("Hierarchy error: " + e.getMessage());
            }
        }
    };
}
