/*
 * Abstract root for signing keys, covering both private and public variants, with a META codec
 * that writes a one-byte tag and then the matching concrete body. Private keys use tags 4, 9 and
 * 14 and public keys 5, 10 and 15. These are the same values KeySignPrivate.META and
 * KeySignPublic.META emit, so bytes written by either can be read back here. Unknown tags and any
 * decoding error surface as SecurityConnectionDropException. Equality defers to Key after a type
 * check, and the text form carries no fields.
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

public abstract class KeySign extends Key implements ToString, FastMetaHierarchyType {

    @Override
    public int getAetherTypeId() {
        // -1 is outside every case below and outside readUByte's 0 to 255 range; concrete keys
        // replace it with their own tag.
        return -1;
    }


    // CONTENTS
    //////////////////////////////////////////////////

    @Override
    public abstract byte[]  getData();

    // SERIALIZATION METHODS
    //////////////////////////////////////////////////////

    public static final FastMetaType<KeySign> META = new FastMetaType<KeySign>() {
        @Override
        public void serialize(MetaContext context, KeySign obj, DataOut out) {
            // Writes the tag first; e.g. a SodiumSignPublic yields byte 10 followed by whatever
            // SodiumSignPublic.META_BODY writes.
            out.writeByte(obj.getAetherTypeId());
            switch (obj.getAetherTypeId()) {
                case 4: HydrogenSignPrivate.META_BODY.serialize(context, (HydrogenSignPrivate) obj, out); break;
                case 5: HydrogenSignPublic.META_BODY.serialize(context, (HydrogenSignPublic) obj, out); break;
                case 9: SodiumSignPrivate.META_BODY.serialize(context, (SodiumSignPrivate) obj, out); break;
                case 10: SodiumSignPublic.META_BODY.serialize(context, (SodiumSignPublic) obj, out); break;
                case 14: P256AesGcmSignPrivate.META_BODY.serialize(context, (P256AesGcmSignPrivate) obj, out); break;
                case 15: P256AesGcmSignPublic.META_BODY.serialize(context, (P256AesGcmSignPublic) obj, out); break;
                default:
                    throw new IllegalStateException("Cannot serialize 'KeySign' with unknown type id " + obj.getAetherTypeId());
            }
        }

        @Override
        public KeySign deserialize(MetaContext context, DataIn in) {
            try {
                // Read as unsigned, so a stored byte 0xFF comes back as 255 and lands in the
                // default branch rather than matching a negative id.
                final int typeId = in.readUByte();
                switch (typeId) {
                    case 4: return HydrogenSignPrivate.META_BODY.deserialize(context, in);
                    case 5: return HydrogenSignPublic.META_BODY.deserialize(context, in);
                    case 9: return SodiumSignPrivate.META_BODY.deserialize(context, in);
                    case 10: return SodiumSignPublic.META_BODY.deserialize(context, in);
                    case 14: return P256AesGcmSignPrivate.META_BODY.deserialize(context, in);
                    case 15: return P256AesGcmSignPublic.META_BODY.deserialize(context, in);
                    default:
                        throw new IllegalStateException("Bad type id " + typeId + " for type 'KeySign'");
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
        // Restricts equality to signing keys before delegating to Key.equals, whatever that
        // accepts on its own.
        if (!(o instanceof KeySign)) return false;
        KeySign that = (KeySign) o;
        return super.equals(o);
    }

    @Override
    public int hashCode() {
        // Equals 31 plus Key's hash, which keeps it a pure function of the superclass hash and
        // consistent with equals.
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
        sb.add("KeySign(");
        sb.add(')');
        return sb;
    }

}
