/*
 * Intermediate abstract level for asymmetric keys, with a codec limited to the asymmetric
 * subtypes. META uses the same one-byte type-id layout and the same ids as Key.META, but accepts
 * only 1, 2, 7, 8, 12 and 13. Any other id is refused on write and on read. Because the ids and
 * body layouts match, bytes written here can be read by Key.META, but not every Key.META output
 * can be read here.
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

import java.util.Objects;

/**
 * An asymmetric key used in asymmetric cryptographic functions.
 */
public abstract class KeyAsymmetric extends Key implements ToString, FastMetaHierarchyType {
    // Hierarchy
    
    @Override public int getAetherTypeId() { return -1; }

    @Override public abstract byte[] getData();

    // META bodies and META
    
    public static final FastMetaType<KeyAsymmetric> META = new FastMetaType<>() {
        @Override public void serialize(MetaContext serializeContext, KeyAsymmetric obj, DataOut out) {
            // The id byte precedes the body exactly as in Key.META, which is what lets either
            // codec decode the shared ids.
            out.writeByte(obj.getAetherTypeId());

            switch(obj.getAetherTypeId()) {
                case 1: HydrogenCurvePrivate.META_BODY.serialize(serializeContext, (HydrogenCurvePrivate) obj, out); break;
                case 2: HydrogenCurvePublic.META_BODY.serialize(serializeContext, (HydrogenCurvePublic) obj, out); break;
                case 7: SodiumCurvePrivate.META_BODY.serialize(serializeContext, (SodiumCurvePrivate) obj, out); break;
                case 8: SodiumCurvePublic.META_BODY.serialize(serializeContext, (SodiumCurvePublic) obj, out); break;
                case 12: P256AesGcmCurvePrivate.META_BODY.serialize(serializeContext, (P256AesGcmCurvePrivate) obj, out); break;
                case 13: P256AesGcmCurvePublic.META_BODY.serialize(serializeContext, (P256AesGcmCurvePublic) obj, out); break;
                // Ids such as 3 (HydrogenSecretBox) or 4 belong to Keys but are not listed here,
                // so they throw even though Key.META accepts them.
                default: throw new IllegalStateException("Cannot serialize 'KeyAsymmetric' with unknown type id " + obj.getAetherTypeId());
            }
        }

        @Override public KeyAsymmetric deserialize(MetaContext serializeContext, DataIn in) {
            try {
                int typeId = in.readUByte();

                switch(typeId) {
                    case 1: return HydrogenCurvePrivate.META_BODY.deserialize(serializeContext, in);
                    case 2: return HydrogenCurvePublic.META_BODY.deserialize(serializeContext, in);
                    case 7: return SodiumCurvePrivate.META_BODY.deserialize(serializeContext, in);
                    case 8: return SodiumCurvePublic.META_BODY.deserialize(serializeContext, in);
                    case 12: return P256AesGcmCurvePrivate.META_BODY.deserialize(serializeContext, in);
                    case 13: return P256AesGcmCurvePublic.META_BODY.deserialize(serializeContext, in);
                    // Unknown ids and ids outside this subset throw IllegalStateException, which
                    // the catch below turns into a "Hierarchy error".
                    default: throw new IllegalStateException("Bad type id " + typeId + " for type 'KeyAsymmetric'");
                }
            }
            catch(SecurityConnectionDropException se) { throw se; }
            catch(Exception e) { throw new SecurityConnectionDropException("Hierarchy error: " + e.getMessage()); }
        }
    };

    // Overriding methods

    @Override public boolean equals(Object o) {
        if (this == o) return true;
        if(o == null || !(o instanceof KeyAsymmetric)) return false;
        // Delegates to Key.equals, which accepts any Key, so any two KeyAsymmetric objects compare
        // equal once the instanceof test passes.
        if(!super.equals(o)) return false;

        KeyAsymmetric that = (KeyAsymmetric) o;
        return true;
    }

    @Override public int hashCode() {
        // Wraps the constant from Key.hashCode, giving the same value for every instance at this
        // level.
        return Objects.hash(super.hashCode());
    }

    // Utilities

    @Override public String toString() { return toString2(); }

    @Override public AString toAString(AString sb) {
        sb.add("KeyAsymmetric(");
        sb.add(')');
        return sb;
    }
}
