/*
 * Carries one int count of seconds and converts it to and from a stream. Callers use META, which
 * hands serialization straight to META_BODY. On reading, META_BODY turns any failure into a
 * SecurityConnectionDropException tagged as a body error. META lets that exception through
 * unchanged and wraps anything else as a hierarchy error. Equality, hashing and the text form all
 * come from the seconds value alone.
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

public class ServerApiByUidSetMsgTimeLimitArguments implements ToString {

     public static final FastMetaType<ServerApiByUidSetMsgTimeLimitArguments> META_BODY = new FastMetaType<ServerApiByUidSetMsgTimeLimitArguments>() {
         @Override public void serialize(MetaContext context, ServerApiByUidSetMsgTimeLimitArguments obj, DataOut out) {
             // The payload is just this int, so nothing else may be written before or after it
             // without changing the reader to match.
             out.writeInt(obj.seconds);
         }

         @Override public ServerApiByUidSetMsgTimeLimitArguments deserialize(MetaContext context, DataIn in) {
             try {
                 int seconds = in.readInt();

                 return new ServerApiByUidSetMsgTimeLimitArguments(seconds);
             } catch (Exception e) {
                 throw new SecurityConnectionDropException("Body error: "+e.getMessage());
             }
         }
     };

     public static final FastMetaType<ServerApiByUidSetMsgTimeLimitArguments> META = new FastMetaType<ServerApiByUidSetMsgTimeLimitArguments>() {
         @Override public void serialize(MetaContext context, ServerApiByUidSetMsgTimeLimitArguments obj, DataOut out) {
             META_BODY.serialize(context, obj, out);
         }

         @Override public ServerApiByUidSetMsgTimeLimitArguments deserialize(MetaContext context, DataIn in) {
             try {
                 return META_BODY.deserialize(context, in);
             } catch (SecurityConnectionDropException se) {
                 throw se;
             } catch (Exception e) {
                 throw new SecurityConnectionDropException("Hierarchy error: "+e.getMessage());
             }
         }
     };

    /**
     * The value is stored as read, with no range check, so zero or negative seconds reach the
     * caller as they are.
     */
    protected final int seconds;

    
    public ServerApiByUidSetMsgTimeLimitArguments(int seconds) {
        this.seconds = seconds;
    }

    public int getSeconds() { return seconds; }

    @Override
    public boolean equals(Object o) {
        if(this == o) return true;
        if(o == null || !(o instanceof ServerApiByUidSetMsgTimeLimitArguments)) return false;
        final ServerApiByUidSetMsgTimeLimitArguments that = (ServerApiByUidSetMsgTimeLimitArguments)o;
        // Objects.equals on two ints boxes them and compares their values, so any two instances
        // with the same seconds are equal.
        return Objects.equals(this.seconds, that.seconds);
    }

    @Override
    public int hashCode() {
            // For one value this gives 31 + seconds; for example, 60 seconds hashes to 91.
            return Objects.hash(
                this.seconds
            );
    }

    @Override
    public String toString() { return toString2(); }

    @Override
    public AString toAString(AString sb) {
        sb.add("ServerApiByUidSetMsgTimeLimitArguments(");
        
        sb.add("seconds:");
        sb.add(this.seconds);
        
        sb.add(')');
        return sb;
    }
}
