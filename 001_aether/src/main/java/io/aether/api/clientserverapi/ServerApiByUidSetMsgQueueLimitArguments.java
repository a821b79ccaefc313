/*
 * Carries one int limit and converts it to and from a stream. META is the entry point and hands
 * both directions to META_BODY, which writes or reads only that int. Read failures come out as
 * SecurityConnectionDropException: META_BODY tags them as body errors, and META passes them on
 * unchanged. equals, hashCode and toAString all use that same field.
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

public class ServerApiByUidSetMsgQueueLimitArguments implements ToString {

     public static final FastMetaType<ServerApiByUidSetMsgQueueLimitArguments> META_BODY = new FastMetaType<ServerApiByUidSetMsgQueueLimitArguments>() {
         // The int is the whole payload, so the reader below must take exactly one int back in the
         // same place.
         @Override public void serialize(MetaContext context, ServerApiByUidSetMsgQueueLimitArguments obj, DataOut out) {
             out.writeInt(obj.limit);
         }

         @Override public ServerApiByUidSetMsgQueueLimitArguments deserialize(MetaContext context, DataIn in) {
             try {
                 int limit = in.readInt();

                 return new ServerApiByUidSetMsgQueueLimitArguments(limit);
             } catch (Exception e) {
                 throw new SecurityConnectionDropException("Body error: "+e.getMessage());
             }
         }
     };

     public static final FastMetaType<ServerApiByUidSetMsgQueueLimitArguments> META = new FastMetaType<ServerApiByUidSetMsgQueueLimitArguments>() {
         @Override public void serialize(MetaContext context, ServerApiByUidSetMsgQueueLimitArguments obj, DataOut out) {
             META_BODY.serialize(context, obj, out);
         }

         @Override public ServerApiByUidSetMsgQueueLimitArguments deserialize(MetaContext context, DataIn in) {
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
     * No range check is made here or when reading, so zero and negative limits are kept as given.
     */
    protected final int limit;

    
    public ServerApiByUidSetMsgQueueLimitArguments(int limit) {
        this.limit = limit;
    }

    public int getLimit() { return limit; }

    @Override
    public boolean equals(Object o) {
        if(this == o) return true;
        if(o == null || !(o instanceof ServerApiByUidSetMsgQueueLimitArguments)) return false;
        final ServerApiByUidSetMsgQueueLimitArguments that = (ServerApiByUidSetMsgQueueLimitArguments)o;
        return Objects.equals(this.limit, that.limit);
    }

    @Override
    public int hashCode() {
            // Objects.hash over one value gives 31 + limit, so a limit of 5 hashes to 36, and
            // equal limits always give equal hashes.
            return Objects.hash(
                this.limit
            );
    }

    @Override
    public String toString() { return toString2(); }

    @Override
    public AString toAString(AString sb) {
        sb.add("ServerApiByUidSetMsgQueueLimitArguments(");
        
        sb.add("limit:");
        sb.add(this.limit);
        
        sb.add(')');
        return sb;
    }
}
