/*
 * Pairs a private Key with a SignedKey public key and defines their FastMeta encoding: the private
 * key followed by the public key, each written by its own META. This class's META carries no type
 * tag. Tag 2 is added only when the object goes through PairKeys.META, which then calls META_BODY
 * directly. Both keys are required at construction, and equality and hashing cover both of them.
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

public class PairKeysAsymSigned extends PairKeys implements ToString, FastMetaHierarchyType {
    @Override
    public int getAetherTypeId() {
        // Must stay equal to case 2 in PairKeys.META. Otherwise a written pair would be read back
        // as another subtype or rejected.
        return 2;
    }

    /**
     * FastMeta body serializer/deserializer definition
     */
    public static final FastMetaType<PairKeysAsymSigned> META_BODY = new FastMetaType<PairKeysAsymSigned>() {
        @Override
        public void serialize(MetaContext context, PairKeysAsymSigned obj, DataOut out) {
            // Order matters: the reader below takes privateKey first, and nothing on the wire
            // marks where one key ends and the next begins.
            Key.META.serialize(context, obj.privateKey, out);
            SignedKey.META.serialize(context, obj.publicKey, out);
        }

        @Override
        public PairKeysAsymSigned deserialize(MetaContext context, DataIn in) {
            try {
                Key privateKey;
                privateKey = Key.META.deserialize(context, in);

                SignedKey publicKey;
                publicKey = SignedKey.META.deserialize(context, in);

                // A null from either nested reader makes the constructor throw, which the catch
                // then reports as a Body error.
                return new PairKeysAsymSigned(privateKey, publicKey);
            } catch (Exception e) {
                // Any failure in the two nested reads also lands here and is reported under the
                // "Body error" prefix with its own message.
                throw new SecurityConnectionDropException("Body error: " + e.getMessage());
            }
        }
    };

    /**
     * FastMeta serializer/deserializer definition
     */
    public static final FastMetaType<PairKeysAsymSigned> META = new FastMetaType<PairKeysAsymSigned>() {
        @Override
        public void serialize(MetaContext context, PairKeysAsymSigned obj, DataOut out) {
            META_BODY.serialize(context, obj, out);
        }

        @Override
        public PairKeysAsymSigned deserialize(MetaContext context, DataIn in) {
            try {
                return META_BODY.deserialize(context, in);
            } catch (SecurityConnectionDropException se) {
                // Errors already converted by META_BODY pass through, so they never receive the
                // "Hierarchy error" prefix.
                throw se;
            } catch (Exception e) {
                throw new SecurityConnectionDropException("Hierarchy error: " + e.getMessage());
            }
        }
    };

    protected final Key privateKey;
    protected final SignedKey publicKey;

    public PairKeysAsymSigned(Key privateKey, SignedKey publicKey) {
        // Both checks run before any field is set, so a constructed pair always has both keys.
        if (privateKey == null) throw new NullPointerException("Field 'privateKey' cannot be null.");
        if (publicKey == null) throw new NullPointerException("Field 'publicKey' cannot be null.");

        this.privateKey = privateKey;
        this.publicKey = publicKey;
    }

    public Key getPrivateKey() {
        return privateKey;
    }

    public SignedKey getPublicKey() {
        return publicKey;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof PairKeysAsymSigned)) return false;
        PairKeysAsymSigned that = (PairKeysAsymSigned) o;
        // Two pairs are equal only when both keys are equal. super.equals adds nothing beyond the
        // PairKeys type check.
        return super.equals(o)
                && Objects.equals(privateKey, that.privateKey)
                && Objects.equals(publicKey, that.publicKey);
    }

    @Override
    public int hashCode() {
        // super.hashCode is always 0 here, so the hash depends only on the two keys.
        return Objects.hash(super.hashCode(), privateKey, publicKey);
    }

    @Override
    public String toString() {
        return toString2();
    }

    @Override
    public AString toAString(AString sb) {
        sb.add("PairKeysAsymSigned(");
        sb.add("privateKey:").add(privateKey);
        sb.add(", ");
        sb.add("publicKey:").add(publicKey);
        sb.add(')');
        return sb;
    }

}
