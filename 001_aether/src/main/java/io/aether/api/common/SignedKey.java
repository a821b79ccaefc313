/*
 * Pairs a Key with a Sign and moves them through the stream as the key's encoding immediately
 * followed by the sign's, with no framing of its own. Each part goes through its own type's META,
 * and the sign always goes through Sign.META whatever subclass it is. Reads wrap any failure in
 * SecurityConnectionDropException, and equality and hashing depend on both parts.
 */
package io.aether.api.common;

import io.aether.net.fastMeta.FastMetaType;
import io.aether.net.fastMeta.MetaContext;
import io.aether.net.fastMeta.SecurityConnectionDropException;
import io.aether.utils.AString;
import io.aether.utils.ToString;
import io.aether.utils.dataio.DataIn;
import io.aether.utils.dataio.DataOut;

import java.util.Objects;

public class SignedKey implements ToString {

    public static final FastMetaType<SignedKey> META_BODY = new FastMetaType<SignedKey>() {

        @Override
        public void serialize(MetaContext context, SignedKey obj, DataOut out) {
            // The key goes before the sign, and deserialize reads them in the same order; changing
            // the order on only one side would misread the stream.
            Key.META.serialize(context, obj.key, out);
            Sign.META.serialize(context, obj.sign, out);

        }

        @Override
        public SignedKey deserialize(MetaContext context, DataIn in) {
            // A failure in either nested read, even one already raised as
            // SecurityConnectionDropException, is rewrapped here with the "Body error: " prefix.
            try {
                final Key key = Key.META.deserialize(context, in);
                final Sign sign = Sign.META.deserialize(context, in);

                return new SignedKey(key, sign);
            } catch (Exception e) {
                throw new SecurityConnectionDropException("Body error: " + e.getMessage());
            }

        }
    };
    public static final FastMetaType<SignedKey> META = new FastMetaType<SignedKey>()

    {

        @Override
        public void serialize(MetaContext context, SignedKey obj, DataOut out) {
            META_BODY.serialize(context, obj, out);
        }

        @Override
        public SignedKey deserialize(MetaContext context, DataIn in) {
            // Passes connection-drop exceptions through unchanged and wraps any other exception
            // with the "Hierarchy error: " prefix.
            try {
                return META_BODY.deserialize(context, in);
            } catch (SecurityConnectionDropException se) {
                throw se;
            } catch (Exception e) {
                throw new SecurityConnectionDropException("Hierarchy error: " + e.getMessage());
            }
        }
    };
    protected final Key key;
    protected final Sign sign;

    // constructor that requires all the fields:
    public SignedKey(final Key key, final Sign sign) {
        // Both parts are required, and a null is rejected before either field is set.
        if (key == null) throw new NullPointerException("Field 'key' cannot be null.");
        if (sign == null) throw new NullPointerException("Field 'sign' cannot be null.");

        this.key = key;
        this.sign = sign;

    }

    public Key getKey() {
        return key;
    }

    public Sign getSign() {
        return sign;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || !(o instanceof SignedKey)) return false;
        SignedKey that = (SignedKey) o;
        // Two signed keys are equal only when both the keys and the signs are equal, so the same
        // key under a different sign does not match.
        return Objects.equals(key, that.key) &&
                Objects.equals(sign, that.sign);
    }

    @Override
    public int hashCode() {
        return Objects.hash(key, sign);
    }

    @Override
    public String toString() {
        return toString2();
    }

    @Override
    public AString toAString(AString sb) {
        sb.add("SignedKey(");
        sb.add("key:").add(key);
        sb.add(", ").add("sign:").add(sign);
        sb.add(')');
        return sb;
    }

}
