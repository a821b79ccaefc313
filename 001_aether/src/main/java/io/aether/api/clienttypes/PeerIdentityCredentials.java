/*
 * Holds a signing key pair together with a signature, all three required, and converts the group
 * to and from the binary stream. META_BODY writes and reads the fields in the fixed order sign,
 * public key, private key. META wraps META_BODY so that bad input reaches callers as
 * SecurityConnectionDropException. Instances are immutable, and equality and hashing cover all
 * three fields.
 */
package io.aether.api.clienttypes;

import io.aether.api.common.KeySignPrivate;
import io.aether.api.common.KeySignPublic;
import io.aether.api.common.Sign;
import io.aether.net.fastMeta.FastMetaType;
import io.aether.net.fastMeta.MetaContext;
import io.aether.net.fastMeta.SecurityConnectionDropException;
import io.aether.utils.AString;
import io.aether.utils.ToString;
import io.aether.utils.dataio.DataIn;
import io.aether.utils.dataio.DataOut;

import java.util.Objects;

public class PeerIdentityCredentials implements ToString {
    // <editor-fold defaultstate="collapsed" desc="Standard methods: constructors, getters and toString">
    public static final FastMetaType<PeerIdentityCredentials> META_BODY = new FastMetaType<PeerIdentityCredentials>() {
        // The field order here must match deserialize exactly, because the stream carries no field
        // tags. Swapping two lines would make the reader take one field's bytes as another's.
        public void serialize(MetaContext context, PeerIdentityCredentials obj, DataOut out) {
            Sign.META.serialize(context, obj.sign, out);
            KeySignPublic.META.serialize(context, obj.publicKey, out);
            KeySignPrivate.META.serialize(context, obj.privateKey, out);
        }

        public PeerIdentityCredentials deserialize(MetaContext context, DataIn in) {
            // Any Exception raised while reading the three fields or building the object, such as
            // the constructor's NullPointerException, is rethrown as a
            // SecurityConnectionDropException whose message starts with "Body error: ".
            try {
                Sign sign                       = Sign.META                       .deserialize(context, in);
                KeySignPublic publicKey         = KeySignPublic.META              .deserialize(context, in);
                KeySignPrivate privateKey       = KeySignPrivate.META             .deserialize(context, in);

                return new PeerIdentityCredentials(
                    sign,
                    publicKey,
                    privateKey
                );
            } catch(Exception e) { throw  new SecurityConnectionDropException("Body error: " + e.getMessage()); }
        }
    };
    /**
     * The outer codec that other types use. serialize delegates unchanged. deserialize passes a
     * SecurityConnectionDropException through as is and wraps any other Exception with a
     * "Hierarchy error: " message.
     */
    public static final FastMetaType<PeerIdentityCredentials> META = new FastMetaType<PeerIdentityCredentials>() {
        public void serialize(MetaContext context, PeerIdentityCredentials obj, DataOut out) {
            META_BODY.serialize(context, obj, out);
        }
        public PeerIdentityCredentials deserialize(MetaContext context, DataIn in) {
            try { return META_BODY.deserialize(context, in); }
            catch(SecurityConnectionDropException se) { throw  se; }
            catch(Exception e) { throw  new SecurityConnectionDropException("Hierarchy error: " + e.getMessage()); }
        }
    };

    protected final Sign     sign;
    protected final KeySignPublic     publicKey;
    protected final KeySignPrivate     privateKey;

    public PeerIdentityCredentials(
        Sign sign,
        KeySignPublic publicKey,
        KeySignPrivate privateKey
    ) {
        // All three fields are required, so a partly filled credential cannot be constructed and
        // none of the getters ever returns null.
        if(sign == null) throw new NullPointerException("Field 'sign' cannot be null.");
        if(publicKey == null) throw new NullPointerException("Field 'publicKey' cannot be null.");
        if(privateKey == null) throw new NullPointerException("Field 'privateKey' cannot be null.");

        this.sign     = sign;
        this.publicKey     = publicKey;
        this.privateKey     = privateKey;
    }
    /**
    * This method returns required field
    */
    public Sign getSign()     {
        return sign;
    }
    /**
    * This method returns required field
    */
    public KeySignPublic getPublicKey()     {
        return publicKey;
    }
    /**
    * This method returns required field
    */
    public KeySignPrivate getPrivateKey()     {
        return privateKey;
    }

    /**
     * Two credentials are equal only when the signature, public key and private key are all equal,
     * judged by the equals of those three types.
     */
    @Override public boolean equals(Object o) {
        if(this == o) return true;
        if(o == null || (o instanceof PeerIdentityCredentials) == false) return false;
        PeerIdentityCredentials that = (PeerIdentityCredentials) o;
        return true
            && Objects.equals(sign    , that.sign    )
            && Objects.equals(publicKey    , that.publicKey    )
            && Objects.equals(privateKey    , that.privateKey    );
    }

    @Override public int hashCode() {
        return Objects.hash(
            sign    ,
            publicKey    ,
            privateKey    );
    }
    @Override public String toString() {
        return toString2();
    }

    /**
     * Appends each field as name:value in declaration order, separated by ", " and enclosed in
     * "PeerIdentityCredentials(" and ")".
     */
    @Override public AString toAString(AString sb) {
        sb.add("PeerIdentityCredentials(");
        sb.add("sign").add(':').add(sign).add(", ");
        sb.add("publicKey").add(':').add(publicKey).add(", ");
        sb.add("privateKey").add(':').add(privateKey);
        sb.add(')');
        return sb;
    }

    // </editor-fold>
}
