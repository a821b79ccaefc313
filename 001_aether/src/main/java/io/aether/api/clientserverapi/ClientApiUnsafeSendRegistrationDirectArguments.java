/*
 * Wraps one RegistrationDirectResult as the argument of the send-registration-direct call and
 * converts it to and from bytes. META delegates to META_BODY, which serializes only the result
 * through RegistrationDirectResult.META, so no bytes of its own are added. Exceptions while
 * reading or constructing become SecurityConnectionDropException with a "Body error" prefix, and
 * META converts only other exception types under "Hierarchy error". Serialization errors are not
 * wrapped.
 */
package io.aether.api.clientserverapi;

import io.aether.net.fastMeta.FastMetaType;
import io.aether.net.fastMeta.MetaContext;
import io.aether.net.fastMeta.SecurityConnectionDropException;
import io.aether.utils.AString;
import io.aether.utils.ToString;
import io.aether.utils.dataio.DataIn;
import io.aether.utils.dataio.DataOut;

import java.util.Objects;

public class ClientApiUnsafeSendRegistrationDirectArguments implements ToString {
    public static final FastMetaType<ClientApiUnsafeSendRegistrationDirectArguments> META_BODY = new FastMetaType<ClientApiUnsafeSendRegistrationDirectArguments>() {
       @Override
       public void serialize(MetaContext context, ClientApiUnsafeSendRegistrationDirectArguments obj, DataOut out) {
          // No try block: a null obj or a failure in the result codec is thrown to the caller
          // unchanged.
          RegistrationDirectResult.META.serialize(context, obj.result, out);
       }

       @Override
       public ClientApiUnsafeSendRegistrationDirectArguments deserialize(MetaContext context, DataIn in) {
          try {
             // A null or malformed result fails either here or in the constructor, and both cases
             // are caught below.
             final RegistrationDirectResult result = RegistrationDirectResult.META.deserialize(context, in);
             return new ClientApiUnsafeSendRegistrationDirectArguments(result);
          } catch (Exception e) {
             // Catches any Exception, so the caller sees a SecurityConnectionDropException whose
             // text includes the cause's message, or "null" if it has none.
             throw new SecurityConnectionDropException("Body error: " + e.getMessage());
          }
       }
    };
    public static final FastMetaType<ClientApiUnsafeSendRegistrationDirectArguments> META = new FastMetaType<ClientApiUnsafeSendRegistrationDirectArguments>() {
       @Override
       public void serialize(MetaContext context, ClientApiUnsafeSendRegistrationDirectArguments obj, DataOut out) {
          // Adds nothing to the output; the bytes come entirely from META_BODY.
          ClientApiUnsafeSendRegistrationDirectArguments.META_BODY.serialize(context, obj, out);
       }

       @Override
       public ClientApiUnsafeSendRegistrationDirectArguments deserialize(MetaContext context, DataIn in) {
          try {
             return ClientApiUnsafeSendRegistrationDirectArguments.META_BODY.deserialize(context, in);
          } catch (SecurityConnectionDropException se) {
             // An exception that is already the connection-drop type passes through so it is not
             // double-wrapped.
             throw se;
          } catch (Exception e) {
             // Reached only for other exception types thrown from META_BODY; the message gets the
             // "Hierarchy error: " prefix.
             throw new SecurityConnectionDropException("Hierarchy error: " + e.getMessage());
          }
       }
    };

    /**
     * Set once in the constructor and never null afterwards.
     */
    protected final RegistrationDirectResult result;

    public ClientApiUnsafeSendRegistrationDirectArguments(RegistrationDirectResult result) {
        // Rejects null with a NullPointerException naming the field; on the read path this becomes
        // a body error.
        if (result == null) throw new NullPointerException("Field 'result' cannot be null.");

        this.result = result;
    }

    public RegistrationDirectResult getResult() {
        return result;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // instanceof means a subclass instance with an equal result is treated as equal.
        if (o == null || !(o instanceof ClientApiUnsafeSendRegistrationDirectArguments)) return false;
        ClientApiUnsafeSendRegistrationDirectArguments that = (ClientApiUnsafeSendRegistrationDirectArguments) o;
        return Objects.equals(result, that.result);
    }

    @Override
    public int hashCode() {
        // Objects.hash on one element gives 31 + result.hashCode().
        return Objects.hash(result);
    }

    @Override
    public String toString() {
        return toString2();
    }

    @Override
    public AString toAString(AString sb) {
        sb.add("ClientApiUnsafeSendRegistrationDirectArguments(");
        
        // Output has the form ClientApiUnsafeSendRegistrationDirectArguments(result:...).
        sb.add("result:").add(result);

        sb.add(')');
        return sb;
    }
   
}
