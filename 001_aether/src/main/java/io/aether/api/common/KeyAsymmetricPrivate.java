/*
 * Abstract level for asymmetric private keys, narrowing the shared codec to three subtypes. META
 * writes and reads the same type-id byte and subtype body as Key.META and KeyAsymmetric.META, but
 * accepts only ids 1, 7 and 12. An encoded private key is therefore also readable by either
 * broader codec. Public-key ids such as 2, 8 and 13 are refused here.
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
 * An asymmetric private key used in asymmetric cryptographic functions.
 */
public abstract class KeyAsymmetricPrivate extends KeyAsymmetric implements ToString, FastMetaHierarchyType {
    // Hierarchy
    
    @Override public int getAetherTypeId() { return -1; }

    @Override public abstract byte[] getData();

    // META bodies and META
    
    public static final FastMetaType<KeyAsymmetricPrivate> META = new FastMetaType<>() {
        @Override public void serialize(MetaContext serializeContext, KeyAsymmetricPrivate obj, DataOut out) {
            // The id is written first, using the same numbering as the parent codecs.
            out.writeByte(obj.getAetherTypeId());

            switch(obj.getAetherTypeId()) {
                case 1: HydrogenCurvePrivate.META_BODY.serialize(serializeContext, (HydrogenCurvePrivate) obj, out); break;
                case 7: SodiumCurvePrivate.META_BODY.serialize(serializeContext, (SodiumCurvePrivate) obj, out); break;
                case 12: P256AesGcmCurvePrivate.META_BODY.serialize(serializeContext, (P256AesGcmCurvePrivate) obj, out); break;
                default: throw new IllegalStateException("Cannot serialize 'KeyAsymmetricPrivate' with unknown type id " + obj.getAetherTypeId());
            }
        }

        @Override public KeyAsymmetricPrivate deserialize(MetaContext serializeContext, DataIn in) {
            try {
                int typeId = in.readUByte();

                // A public-key id such as 2 falls to the default case here, even though
                // KeyAsymmetric.META accepts it. The resulting exception becomes a "Hierarchy
                // error", while body errors pass through unchanged.
                switch(typeId) {
                    case 1: return HydrogenCurvePrivate.META_BODY.deserialize(serializeContext, in);
                    case 7: return SodiumCurvePrivate.META_BODY.deserialize(serializeContext, in);
                    case 12: return P256AesGcmCurvePrivate.META_BODY.deserialize(serializeContext, in);
                    default: throw new IllegalStateException("Bad type id " + typeId + " for type 'KeyAsymmetricPrivate'");
                }
            }
            catch(SecurityConnectionDropException se) { throw se; }
            catch(Exception e) { throw new SecurityConnectionDropException("Hierarchy error: " + e.getMessage()); }
        }
    };

    // Overriding methods

    @Override public boolean equals(Object o) {
        if (this == o) return true;
        if(o == null || !(o instanceof KeyAsymmetricPrivate)) return false;
        // Chains through KeyAsymmetric.equals and Key.equals, so at this level two private keys
        // compare equal by type alone.
        if(!super.equals(o)) return false;

        KeyAsymmetricPrivate that = (KeyAsymmetricPrivate) o;
        return true;
    }

    @Override public int hashCode() {
        // Nests the parent hash one level further, and the value is still the same for every
        // instance.
        return Objects.hash(super.hashCode());
    }

    // Utilities

    @Override public String toString() { return toString2(); }

    @Override public AString toAString(AString sb) {
        sb.add("KeyAsymmetricPrivate(");
        sb.add(')');
        return sb;
    }
}
