/*
 * Carries one long time value as the argument of the send-current-time call and encodes it for the
 * wire. META delegates to META_BODY, which writes the value with DataOut.writeLong and reads it
 * back with DataIn.readLong, with no header of its own. The code applies no range check or unit
 * conversion, so any long, negative or zero included, passes through unchanged. Read failures
 * surface as SecurityConnectionDropException.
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

public class ClientApiUnsafeSendCurrentTimeUtcArguments implements ToString {
    public static final FastMetaType<ClientApiUnsafeSendCurrentTimeUtcArguments> META_BODY = new FastMetaType<ClientApiUnsafeSendCurrentTimeUtcArguments>() {
       @Override
       public void serialize(MetaContext context, ClientApiUnsafeSendCurrentTimeUtcArguments obj, DataOut out) {
          // Only the raw long is written; because time is a primitive, it cannot be null.
          out.writeLong(obj.time);
       }

       @Override
       public ClientApiUnsafeSendCurrentTimeUtcArguments deserialize(MetaContext context, DataIn in) {
          try {
             // A short or broken input makes readLong throw, which the catch below turns into a
             // body error.
             final long time = in.readLong();
             return new ClientApiUnsafeSendCurrentTimeUtcArguments(time);
          } catch (Exception e) {
             // The cause's message is appended, and a cause with no message yields "Body error:
             // null".
             throw new SecurityConnectionDropException("Body error: " + e.getMessage());
          }
       }
    };
    public static final FastMetaType<ClientApiUnsafeSendCurrentTimeUtcArguments> META = new FastMetaType<ClientApiUnsafeSendCurrentTimeUtcArguments>() {
       @Override
       public void serialize(MetaContext context, ClientApiUnsafeSendCurrentTimeUtcArguments obj, DataOut out) {
          ClientApiUnsafeSendCurrentTimeUtcArguments.META_BODY.serialize(context, obj, out);
       }

       @Override
       public ClientApiUnsafeSendCurrentTimeUtcArguments deserialize(MetaContext context, DataIn in) {
          try {
             return ClientApiUnsafeSendCurrentTimeUtcArguments.META_BODY.deserialize(context, in);
          } catch (SecurityConnectionDropException se) {
             // A body error is rethrown as is, so it is not wrapped a second time as a hierarchy
             // error.
             throw se;
          } catch (Exception e) {
             throw new SecurityConnectionDropException("Hierarchy error: " + e.getMessage());
          }
       }
    };

    /**
     * A primitive with no null check, so every long value is accepted.
     */
    protected final long time;

    public ClientApiUnsafeSendCurrentTimeUtcArguments(long time) {
        this.time = time;
    }

    public long getTime() {
        return time;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || !(o instanceof ClientApiUnsafeSendCurrentTimeUtcArguments)) return false;
        ClientApiUnsafeSendCurrentTimeUtcArguments that = (ClientApiUnsafeSendCurrentTimeUtcArguments) o;
        // Objects.equals boxes both longs, so two instances are equal exactly when their time
        // values match.
        return Objects.equals(time, that.time);
    }

    @Override
    public int hashCode() {
        // Objects.hash boxes time and computes 31 * 1 + Long.hashCode(time); for time = 5 that is
        // 31 + 5 = 36.
        return Objects.hash(time);
    }

    @Override
    public String toString() {
        return toString2();
    }

    @Override
    public AString toAString(AString sb) {
        sb.add("ClientApiUnsafeSendCurrentTimeUtcArguments(");
        
        // Produces text of the form ClientApiUnsafeSendCurrentTimeUtcArguments(time:...), with the
        // number formatted by AString.add.
        sb.add("time:").add(time);

        sb.add(')');
        return sb;
    }
   
}
