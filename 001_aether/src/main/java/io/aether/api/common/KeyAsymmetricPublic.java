/*
 * Abstract base for public asymmetric keys, whose META codec writes and reads a one-byte type tag
 * followed by the body of the matching concrete key. Concrete classes override getAetherTypeId
 * with their tag (2, 8 or 13 here), and each tag selects that class's META_BODY, so serialize and
 * deserialize must list the same tags. Any decoding failure leaves as
 * SecurityConnectionDropException. Equality and hashing add nothing beyond the superclass, and the
 * text form is a fixed label.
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
 * Represents a <b>PUBLIC</b> asymmetric key.
 */
public abstract class KeyAsymmetricPublic extends KeyAsymmetric implements ToString, FastMetaHierarchyType {

    @Override
    public int getAetherTypeId() {
        // -1 matches no case in META, and readUByte yields only 0 to 255, so an object still
        // reporting -1 cannot go through the hierarchy codec; each concrete key overrides this
        // with its tag.
        return -1;
    }


    // CONTENTS
    //////////////////////////////////////////////////

    @Override
    public abstract byte[]  getData();

    // SERIALIZATION METHODS
    //////////////////////////////////////////////////////

    public static final FastMetaType<KeyAsymmetricPublic> META = new FastMetaType<KeyAsymmetricPublic>() {
        @Override
        public void serialize(MetaContext context, KeyAsymmetricPublic obj, DataOut out) {
            // The tag goes out before the switch checks it; for a P256AesGcmCurvePublic this
            // writes 13 and then its 64 body bytes, 65 bytes in all.
            out.writeByte(obj.getAetherTypeId());
            switch (obj.getAetherTypeId()) {
                case 2: HydrogenCurvePublic.META_BODY.serialize(context, (HydrogenCurvePublic) obj, out); break;
                case 8: SodiumCurvePublic.META_BODY.serialize(context, (SodiumCurvePublic) obj, out); break;
                case 13: P256AesGcmCurvePublic.META_BODY.serialize(context, (P256AesGcmCurvePublic) obj, out); break;
                default:
                    throw new IllegalStateException("Cannot serialize 'KeyAsymmetricPublic' with unknown type id " + obj.getAetherTypeId());
            }
        }

        @Override
        public KeyAsymmetricPublic deserialize(MetaContext context, DataIn in) {
            try {
                final int typeId = in.readUByte();
                switch (typeId) {
                    case 2: return HydrogenCurvePublic.META_BODY.deserialize(context, in);
                    case 8: return SodiumCurvePublic.META_BODY.deserialize(context, in);
                    case 13: return P256AesGcmCurvePublic.META_BODY.deserialize(context, in);
                    default:
                        throw new IllegalStateException("Bad type id " + typeId + " for type 'KeyAsymmetricPublic'");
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
        if (!(o instanceof KeyAsymmetricPublic)) return false;
        KeyAsymmetricPublic that = (KeyAsymmetricPublic) o;
        return super.equals(o);
    }

    @Override
    public int hashCode() {
        // Objects.hash over one value gives 31 plus the superclass hash, e.g. 5 becomes 36, so
        // objects equal under super.equals still hash alike.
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
        sb.add("KeyAsymmetricPublic(");
        sb.add(')');
        return sb;
    }

}
