/*
 * Abstract base for private signing keys, whose META codec frames each key as a one-byte tag (4, 9
 * or 14) followed by the concrete class's body. The tags match the private entries of
 * KeySign.META, so output of this codec decodes there too. The public-key tags 5, 10 and 15 are
 * rejected here. Any failure while reading, including an unknown tag, is reported as
 * SecurityConnectionDropException. Equality and hashing defer to the superclass chain after a type
 * check.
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

public abstract class KeySignPrivate extends KeySign implements ToString, FastMetaHierarchyType {

    @Override
    public int getAetherTypeId() {
        // Placeholder id that no case handles; each concrete private signing key overrides it.
        return -1;
    }


    // CONTENTS
    //////////////////////////////////////////////////

    @Override
    public abstract byte[]  getData();

    // SERIALIZATION METHODS
    //////////////////////////////////////////////////////

    public static final FastMetaType<KeySignPrivate> META = new FastMetaType<KeySignPrivate>() {
        @Override
        public void serialize(MetaContext context, KeySignPrivate obj, DataOut out) {
            // The byte is written before the switch validates it, so callers pass only objects
            // whose id is 4, 9 or 14.
            out.writeByte(obj.getAetherTypeId());
            switch (obj.getAetherTypeId()) {
                case 4: HydrogenSignPrivate.META_BODY.serialize(context, (HydrogenSignPrivate) obj, out); break;
                case 9: SodiumSignPrivate.META_BODY.serialize(context, (SodiumSignPrivate) obj, out); break;
                case 14: P256AesGcmSignPrivate.META_BODY.serialize(context, (P256AesGcmSignPrivate) obj, out); break;
                default:
                    throw new IllegalStateException("Cannot serialize 'KeySignPrivate' with unknown type id " + obj.getAetherTypeId());
            }
        }

        @Override
        public KeySignPrivate deserialize(MetaContext context, DataIn in) {
            try {
                // For example, reading tag 5 here hits the default branch and ends as "Hierarchy
                // error: Bad type id 5 for type 'KeySignPrivate'".
                final int typeId = in.readUByte();
                switch (typeId) {
                    case 4: return HydrogenSignPrivate.META_BODY.deserialize(context, in);
                    case 9: return SodiumSignPrivate.META_BODY.deserialize(context, in);
                    case 14: return P256AesGcmSignPrivate.META_BODY.deserialize(context, in);
                    default:
                        throw new IllegalStateException("Bad type id " + typeId + " for type 'KeySignPrivate'");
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
        // Only private signing keys can be equal here; the rest of the test is KeySign's, which
        // checks the same way up the chain.
        if (!(o instanceof KeySignPrivate)) return false;
        KeySignPrivate that = (KeySignPrivate) o;
        return super.equals(o);
    }

    @Override
    public int hashCode() {
        // 31 plus the superclass hash, as Objects.hash gives for a single argument, so it follows
        // equals.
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
        sb.add("KeySignPrivate(");
        sb.add(')');
        return sb;
    }

}
