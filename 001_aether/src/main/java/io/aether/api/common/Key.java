/*
 * Serves as the abstract root of the key types and holds the polymorphic codec for them. META
 * writes one type-id byte taken from getAetherTypeId, then hands the body to the matching
 * subtype's META_BODY. Reading takes that byte unsigned and dispatches the same way over ids 1
 * through 15. Key itself reports -1, which matches no case, so only subtypes reporting one of
 * those ids can be written. Equality at this level only requires both objects to be Keys, and the
 * subclass equals methods call it first.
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
 * Main type to send keys around.
 * This type is the base for every key type.
 */
public abstract class Key implements ToString, FastMetaHierarchyType {
    // Hierarchy
    
    @Override public int getAetherTypeId() { return -1; }

    /**
     * Each subtype supplies its raw key bytes.
     */
    public abstract byte[] getData();

    // META bodies and META
    
    public static final FastMetaType<Key> META = new FastMetaType<>() {
        @Override public void serialize(MetaContext serializeContext, Key obj, DataOut out) {
            // The id is sent as one byte and read back unsigned, so an id only round-trips if it
            // lies in 0..255. The ids used here are 1 to 15.
            out.writeByte(obj.getAetherTypeId());

            // Each case casts to the class it names, so the id a subtype reports must match its
            // case here and in deserialize. An object reporting 6 is cast to
            // SodiumChacha20Poly1305, and any other class reporting 6 would fail with
            // ClassCastException.
            switch(obj.getAetherTypeId()) {
                case 1: HydrogenCurvePrivate.META_BODY.serialize(serializeContext, (HydrogenCurvePrivate) obj, out); break;
                case 2: HydrogenCurvePublic.META_BODY.serialize(serializeContext, (HydrogenCurvePublic) obj, out); break;
                case 3: HydrogenSecretBox.META_BODY.serialize(serializeContext, (HydrogenSecretBox) obj, out); break;
                case 4: HydrogenSignPrivate.META_BODY.serialize(serializeContext, (HydrogenSignPrivate) obj, out); break;
                case 5: HydrogenSignPublic.META_BODY.serialize(serializeContext, (HydrogenSignPublic) obj, out); break;
                case 6: SodiumChacha20Poly1305.META_BODY.serialize(serializeContext, (SodiumChacha20Poly1305) obj, out); break;
                case 7: SodiumCurvePrivate.META_BODY.serialize(serializeContext, (SodiumCurvePrivate) obj, out); break;
                case 8: SodiumCurvePublic.META_BODY.serialize(serializeContext, (SodiumCurvePublic) obj, out); break;
                case 9: SodiumSignPrivate.META_BODY.serialize(serializeContext, (SodiumSignPrivate) obj, out); break;
                case 10: SodiumSignPublic.META_BODY.serialize(serializeContext, (SodiumSignPublic) obj, out); break;
                case 11: P256AesGcmSymmetric.META_BODY.serialize(serializeContext, (P256AesGcmSymmetric) obj, out); break;
                case 12: P256AesGcmCurvePrivate.META_BODY.serialize(serializeContext, (P256AesGcmCurvePrivate) obj, out); break;
                case 13: P256AesGcmCurvePublic.META_BODY.serialize(serializeContext, (P256AesGcmCurvePublic) obj, out); break;
                case 14: P256AesGcmSignPrivate.META_BODY.serialize(serializeContext, (P256AesGcmSignPrivate) obj, out); break;
                case 15: P256AesGcmSignPublic.META_BODY.serialize(serializeContext, (P256AesGcmSignPublic) obj, out); break;
                default: throw new IllegalStateException("Cannot serialize 'Key' with unknown type id " + obj.getAetherTypeId());
            }
        }

        @Override public Key deserialize(MetaContext serializeContext, DataIn in) {
            try {
                // readUByte yields 0..255, so a byte of 0 or any value above 15 falls to the
                // default case and is rejected.
                int typeId = in.readUByte();

                switch(typeId) {
                    case 1: return HydrogenCurvePrivate.META_BODY.deserialize(serializeContext, in);
                    case 2: return HydrogenCurvePublic.META_BODY.deserialize(serializeContext, in);
                    case 3: return HydrogenSecretBox.META_BODY.deserialize(serializeContext, in);
                    case 4: return HydrogenSignPrivate.META_BODY.deserialize(serializeContext, in);
                    case 5: return HydrogenSignPublic.META_BODY.deserialize(serializeContext, in);
                    case 6: return SodiumChacha20Poly1305.META_BODY.deserialize(serializeContext, in);
                    case 7: return SodiumCurvePrivate.META_BODY.deserialize(serializeContext, in);
                    case 8: return SodiumCurvePublic.META_BODY.deserialize(serializeContext, in);
                    case 9: return SodiumSignPrivate.META_BODY.deserialize(serializeContext, in);
                    case 10: return SodiumSignPublic.META_BODY.deserialize(serializeContext, in);
                    case 11: return P256AesGcmSymmetric.META_BODY.deserialize(serializeContext, in);
                    case 12: return P256AesGcmCurvePrivate.META_BODY.deserialize(serializeContext, in);
                    case 13: return P256AesGcmCurvePublic.META_BODY.deserialize(serializeContext, in);
                    case 14: return P256AesGcmSignPrivate.META_BODY.deserialize(serializeContext, in);
                    case 15: return P256AesGcmSignPublic.META_BODY.deserialize(serializeContext, in);
                    default: throw new IllegalStateException("Bad type id " + typeId + " for type 'Key'");
                }
            }
            catch(SecurityConnectionDropException se) { throw se; }
            catch(Exception e) { throw new SecurityConnectionDropException("Hierarchy error: " + e.getMessage()); }
        }
    };

    // Overriding methods

    @Override public boolean equals(Object o) {
        // Any two Key instances compare equal at this level. The subclass equals methods call this
        // first and narrow the result.
        if (this == o) return true;
        if(o == null || !(o instanceof Key)) return false;

        Key that = (Key) o;
        return true;
    }

    @Override public int hashCode() {
        // A constant hash matches the field-less equals above. Subclasses mix it into their own
        // hash.
        return 0;
    }

    // Utilities

    @Override public String toString() { return toString2(); }

    @Override public AString toAString(AString sb) {
        sb.add("Key(");
        sb.add(')');
        return sb;
    }
}
