/*
 * Abstract base for symmetric keys, whose META codec writes a one-byte tag (3, 6 or 11) and then
 * the body of the matching concrete class. Reading mirrors this: the unsigned tag picks
 * HydrogenSecretBox, SodiumChacha20Poly1305 or P256AesGcmSymmetric and delegates the rest of the
 * stream to its META_BODY. Any failure, including an unrecognised tag, is reported as
 * SecurityConnectionDropException. Equality and hashing add only a type check over Key, and the
 * text form shows no fields.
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

public abstract class KeySymmetric extends Key implements ToString, FastMetaHierarchyType {

    @Override
    public int getAetherTypeId() {
        // -1 never matches a case below, so each concrete symmetric key overrides it with its tag.
        return -1;
    }


    // CONTENTS
    //////////////////////////////////////////////////

    @Override
    public abstract byte[]  getData();

    // SERIALIZATION METHODS
    //////////////////////////////////////////////////////

    public static final FastMetaType<KeySymmetric> META = new FastMetaType<KeySymmetric>() {
        @Override
        public void serialize(MetaContext context, KeySymmetric obj, DataOut out) {
            // Written before validation; e.g. a SodiumChacha20Poly1305 key produces byte 6
            // followed by its body.
            out.writeByte(obj.getAetherTypeId());
            switch (obj.getAetherTypeId()) {
                case 3: HydrogenSecretBox.META_BODY.serialize(context, (HydrogenSecretBox) obj, out); break;
                case 6: SodiumChacha20Poly1305.META_BODY.serialize(context, (SodiumChacha20Poly1305) obj, out); break;
                case 11: P256AesGcmSymmetric.META_BODY.serialize(context, (P256AesGcmSymmetric) obj, out); break;
                default:
                    throw new IllegalStateException("Cannot serialize 'KeySymmetric' with unknown type id " + obj.getAetherTypeId());
            }
        }

        @Override
        public KeySymmetric deserialize(MetaContext context, DataIn in) {
            try {
                // Unsigned read, 0 to 255; anything other than 3, 6 or 11 reaches the default
                // branch.
                final int typeId = in.readUByte();
                switch (typeId) {
                    case 3: return HydrogenSecretBox.META_BODY.deserialize(context, in);
                    case 6: return SodiumChacha20Poly1305.META_BODY.deserialize(context, in);
                    case 11: return P256AesGcmSymmetric.META_BODY.deserialize(context, in);
                    default:
                        throw new IllegalStateException("Bad type id " + typeId + " for type 'KeySymmetric'");
                }
            } catch (SecurityConnectionDropException se) {
                throw se;
            } catch (Exception e) {
                throw new SecurityConnectionDropException("Hierarchy error: " + e.getMessage());
            }
        }

    };

    // EQUALITY METHODS
    /////////////////////////////////////////////////////

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null) return false;
        // Only symmetric keys pass this check; the remaining comparison is Key's.
        if (!(o instanceof KeySymmetric)) return false;
        KeySymmetric that = (KeySymmetric) o;
        return super.equals(o);
    }

    @Override
    public int hashCode() {
        // 31 plus Key's hash, so the value follows the superclass hash exactly.
        return Objects.hash(super.hashCode());
    }

    // TO_STRING METHODS
    ////////////////////////////////////////////////////////

    @Override
    public String toString() {
        return toString2();
    }

    @Override
    @SuppressWarnings("StringBufferReplaceableByString")
    public AString toAString(AString sb) {
        sb.add("KeySymmetric(");
        sb.add(')');
        return sb;
    }

}
