/*
 * Holds one RecoveryResult as the argument of the send-recovered-client-state call and encodes it
 * through the meta codecs. META is the public codec and forwards both directions to META_BODY,
 * which writes and reads just the result via RecoveryResult.META. Read failures from any layer
 * reach the caller as SecurityConnectionDropException, and writes propagate their own exceptions.
 * The constructor refuses null, so a result is always present.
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

public class ClientApiUnsafeSendRecoveredClientStateArguments implements ToString {
    public static final FastMetaType<ClientApiUnsafeSendRecoveredClientStateArguments> META_BODY = new FastMetaType<ClientApiUnsafeSendRecoveredClientStateArguments>() {
       @Override
       public void serialize(MetaContext context, ClientApiUnsafeSendRecoveredClientStateArguments obj, DataOut out) {
          // The encoding is exactly RecoveryResult's encoding, with no extra prefix or length.
          RecoveryResult.META.serialize(context, obj.result, out);
       }

       @Override
       public ClientApiUnsafeSendRecoveredClientStateArguments deserialize(MetaContext context, DataIn in) {
          try {
             // Any exception from RecoveryResult.META or from the null check in the constructor is
             // caught below.
             final RecoveryResult result = RecoveryResult.META.deserialize(context, in);
             return new ClientApiUnsafeSendRecoveredClientStateArguments(result);
          } catch (Exception e) {
             // The cause's message follows "Body error: ", and the text "null" appears when the
             // cause carries no message.
             throw new SecurityConnectionDropException("Body error: " + e.getMessage());
          }
       }
    };
    public static final FastMetaType<ClientApiUnsafeSendRecoveredClientStateArguments> META = new FastMetaType<ClientApiUnsafeSendRecoveredClientStateArguments>() {
       @Override
       public void serialize(MetaContext context, ClientApiUnsafeSendRecoveredClientStateArguments obj, DataOut out) {
          // Writes the same bytes as META_BODY, because this layer only delegates.
          ClientApiUnsafeSendRecoveredClientStateArguments.META_BODY.serialize(context, obj, out);
       }

       @Override
       public ClientApiUnsafeSendRecoveredClientStateArguments deserialize(MetaContext context, DataIn in) {
          try {
             return ClientApiUnsafeSendRecoveredClientStateArguments.META_BODY.deserialize(context, in);
          } catch (SecurityConnectionDropException se) {
             // Rethrown directly so an error that already has the right type keeps its body
             // message.
             throw se;
          } catch (Exception e) {
             throw new SecurityConnectionDropException("Hierarchy error: " + e.getMessage());
          }
       }
    };

    /**
     * Never null, because the constructor guarantees it.
     */
    protected final RecoveryResult result;

    public ClientApiUnsafeSendRecoveredClientStateArguments(RecoveryResult result) {
        // Fails fast on null; the deserializer relies on this to reject a null result as a body
        // error.
        if (result == null) throw new NullPointerException("Field 'result' cannot be null.");

        this.result = result;
    }

    public RecoveryResult getResult() {
        return result;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // The instanceof test lets a subclass instance compare equal when its result matches.
        if (o == null || !(o instanceof ClientApiUnsafeSendRecoveredClientStateArguments)) return false;
        ClientApiUnsafeSendRecoveredClientStateArguments that = (ClientApiUnsafeSendRecoveredClientStateArguments) o;
        return Objects.equals(result, that.result);
    }

    @Override
    public int hashCode() {
        // Evaluates to 31 + result.hashCode(), which keeps it consistent with equals.
        return Objects.hash(result);
    }

    @Override
    public String toString() {
        return toString2();
    }

    @Override
    public AString toAString(AString sb) {
        sb.add("ClientApiUnsafeSendRecoveredClientStateArguments(");
        
        // Produces ClientApiUnsafeSendRecoveredClientStateArguments(result:...), with the result
        // formatted by AString.add.
        sb.add("result:").add(result);

        sb.add(')');
        return sb;
    }
   
}
