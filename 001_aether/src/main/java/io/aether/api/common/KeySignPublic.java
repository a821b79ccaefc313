/*
 * Abstract base for public signing keys, serialized through META as a one-byte tag (5, 10 or 15)
 * followed by the body written by the concrete class's META_BODY. These are the same tags
 * KeySign.META uses for public keys, so the two codecs read each other's output. Private-key tags
 * are refused here. Every read failure, including an unknown tag, ends as
 * SecurityConnectionDropException. Equality adds only a type check to the superclass test, and the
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

public abstract class KeySignPublic extends KeySign implements ToString, FastMetaHierarchyType {

    @Override
    public int getAetherTypeId() {
        // Placeholder id matching no case; concrete public signing keys supply 5, 10 or 15.
        return -1;
    }


    // CONTENTS
    //////////////////////////////////////////////////

    @Override
    public abstract byte[]  getData();

    // SERIALIZATION METHODS
    //////////////////////////////////////////////////////

    public static final FastMetaType<KeySignPublic> META = new FastMetaType<KeySignPublic>() {
        @Override
        public void serialize(MetaContext context, KeySignPublic obj, DataOut out) {
            // The tag precedes the body; e.g. a P256AesGcmSignPublic writes 15 and then its own
            // body bytes.
            out.writeByte(obj.getAetherTypeId());
            switch (obj.getAetherTypeId()) {
                case 5: HydrogenSignPublic.META_BODY.serialize(context, (HydrogenSignPublic) obj, out); break;
                case 10: SodiumSignPublic.META_BODY.serialize(context, (SodiumSignPublic) obj, out); break;
                case 15: P256AesGcmSignPublic.META_BODY.serialize(context, (P256AesGcmSignPublic) obj, out); break;
                default:
                    throw new IllegalStateException("Cannot serialize 'KeySignPublic' with unknown type id " + obj.getAetherTypeId());
            }
        }

        @Override
        public KeySignPublic deserialize(MetaContext context, DataIn in) {
            try {
                // A private-key tag such as 4 falls to the default branch and is reported as a
                // 'Hierarchy error'.
                final int typeId = in.readUByte();
                switch (typeId) {
                    case 5: return HydrogenSignPublic.META_BODY.deserialize(context, in);
                    case 10: return SodiumSignPublic.META_BODY.deserialize(context, in);
                    case 15: return P256AesGcmSignPublic.META_BODY.deserialize(context, in);
                    default:
                        throw new IllegalStateException("Bad type id " + typeId + " for type 'KeySignPublic'");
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
        // Rejects anything that is not a public signing key before the superclass comparison runs.
        if (!(o instanceof KeySignPublic)) return false;
        KeySignPublic that = (KeySignPublic) o;
        return super.equals(o);
    }

    @Override
    public int hashCode() {
        // 31 plus the superclass hash, a single-value Objects.hash, so keys equal under
        // super.equals hash the same.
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
        sb.add("KeySignPublic(");
        sb.add(')');
        return sb;
    }

}
