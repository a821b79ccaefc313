/*
 * Wraps one SignedKey as the argument of the send-asymmetric-public-key call and encodes it for
 * the wire. META is the outer codec and delegates to META_BODY, which serializes nothing but the
 * key via SignedKey.META, so the encoded form is exactly the key's own encoding. On reading, every
 * exception is turned into a SecurityConnectionDropException, first with a "Body error" prefix in
 * META_BODY, and META only wraps what escapes without that type.
 */
package io.aether.api.clientserverapi;

import io.aether.api.common.SignedKey;
import io.aether.net.fastMeta.FastMetaType;
import io.aether.net.fastMeta.MetaContext;
import io.aether.net.fastMeta.SecurityConnectionDropException;
import io.aether.utils.AString;
import io.aether.utils.ToString;
import io.aether.utils.dataio.DataIn;
import io.aether.utils.dataio.DataOut;

import java.util.Objects;

public class ClientApiUnsafeSendAsymmetricPublicKeyArguments implements ToString {
    public static final FastMetaType<ClientApiUnsafeSendAsymmetricPublicKeyArguments> META_BODY = new FastMetaType<ClientApiUnsafeSendAsymmetricPublicKeyArguments>() {
       @Override
       public void serialize(MetaContext context, ClientApiUnsafeSendAsymmetricPublicKeyArguments obj, DataOut out) {
          // Writing is unguarded, so an exception from SignedKey.META or a null obj propagates
          // unchanged.
          SignedKey.META.serialize(context, obj.key, out);
       }

       @Override
       public ClientApiUnsafeSendAsymmetricPublicKeyArguments deserialize(MetaContext context, DataIn in) {
          try {
             final SignedKey key = SignedKey.META.deserialize(context, in);
             return new ClientApiUnsafeSendAsymmetricPublicKeyArguments(key);
          } catch (Exception e) {
             // Catches Exception broadly, so a malformed key, a short input or a null from the key
             // codec all end here with the cause's message appended.
             throw new SecurityConnectionDropException("Body error: " + e.getMessage());
          }
       }
    };
    /**
     * META adds only the outer exception layer and writes bytes identical to META_BODY.
     */
    public static final FastMetaType<ClientApiUnsafeSendAsymmetricPublicKeyArguments> META = new FastMetaType<ClientApiUnsafeSendAsymmetricPublicKeyArguments>() {
       @Override
       public void serialize(MetaContext context, ClientApiUnsafeSendAsymmetricPublicKeyArguments obj, DataOut out) {
          ClientApiUnsafeSendAsymmetricPublicKeyArguments.META_BODY.serialize(context, obj, out);
       }

       @Override
       public ClientApiUnsafeSendAsymmetricPublicKeyArguments deserialize(MetaContext context, DataIn in) {
          try {
             return ClientApiUnsafeSendAsymmetricPublicKeyArguments.META_BODY.deserialize(context, in);
          } catch (SecurityConnectionDropException se) {
             // Kept separate from the generic catch so the more specific body message survives.
             throw se;
          } catch (Exception e) {
             throw new SecurityConnectionDropException("Hierarchy error: " + e.getMessage());
          }
       }
    };

    /**
     * Never null after construction, because the constructor checks it.
     */
    protected final SignedKey key;

    public ClientApiUnsafeSendAsymmetricPublicKeyArguments(SignedKey key) {
        // A null key fails fast with a NullPointerException; during deserialization that is
        // converted to a body error.
        if (key == null) throw new NullPointerException("Field 'key' cannot be null.");

        this.key = key;
    }

    public SignedKey getKey() {
        return key;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // With instanceof, a subclass instance holding an equal key compares equal to this one.
        if (o == null || !(o instanceof ClientApiUnsafeSendAsymmetricPublicKeyArguments)) return false;
        ClientApiUnsafeSendAsymmetricPublicKeyArguments that = (ClientApiUnsafeSendAsymmetricPublicKeyArguments) o;
        return Objects.equals(key, that.key);
    }

    @Override
    public int hashCode() {
        // Objects.hash with one element evaluates to 31 + key.hashCode().
        return Objects.hash(key);
    }

    @Override
    public String toString() {
        // Delegates to toString2 from ToString, which builds on toAString below.
        return toString2();
    }

    @Override
    public AString toAString(AString sb) {
        sb.add("ClientApiUnsafeSendAsymmetricPublicKeyArguments(");
        
        // The key is appended through AString.add, giving
        // ClientApiUnsafeSendAsymmetricPublicKeyArguments(key:...).
        sb.add("key:").add(key);

        sb.add(')');
        return sb;
    }
   
}
