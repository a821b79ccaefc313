/*
 * An argument object with no fields: its codec writes nothing and reads nothing, so on the stream
 * it takes up zero bytes. META forwards to META_BODY in both directions. It keeps the same error
 * wrapping as the other argument types: body errors pass through, and anything else is reported as
 * a hierarchy error.
 */
package io.aether.api.clientserverapi;

import io.aether.net.fastMeta.FastMetaType;
import io.aether.net.fastMeta.MetaContext;
import io.aether.net.fastMeta.SecurityConnectionDropException;
import io.aether.utils.AString;
import io.aether.utils.ToString;
import io.aether.utils.dataio.DataIn;
import io.aether.utils.dataio.DataOut;

public class ServerApiByUidUnblockArguments implements ToString {

     public static final FastMetaType<ServerApiByUidUnblockArguments> META_BODY = new FastMetaType<ServerApiByUidUnblockArguments>() {
         // The body is empty, so nothing is written and the stream position stays where it was.
         @Override public void serialize(MetaContext context, ServerApiByUidUnblockArguments obj, DataOut out) {
         }

         @Override public ServerApiByUidUnblockArguments deserialize(MetaContext context, DataIn in) {
             try {
                 // Nothing is consumed from the input; each read just builds a new empty instance.
                 return new ServerApiByUidUnblockArguments();
             } catch (Exception e) {
                 throw new SecurityConnectionDropException("Body error: "+e.getMessage());
             }
         }
     };

     public static final FastMetaType<ServerApiByUidUnblockArguments> META = new FastMetaType<ServerApiByUidUnblockArguments>() {
         @Override public void serialize(MetaContext context, ServerApiByUidUnblockArguments obj, DataOut out) {
             META_BODY.serialize(context, obj, out);
         }

         @Override public ServerApiByUidUnblockArguments deserialize(MetaContext context, DataIn in) {
             try {
                 return META_BODY.deserialize(context, in);
             } catch (SecurityConnectionDropException se) {
                 throw se;
             } catch (Exception e) {
                 throw new SecurityConnectionDropException("Hierarchy error: "+e.getMessage());
             }
         }
     };

    
    public ServerApiByUidUnblockArguments() {}


    @Override
    public boolean equals(Object o) {
        if(this == o) return true;
        if(o == null || !(o instanceof ServerApiByUidUnblockArguments)) return false;
        final ServerApiByUidUnblockArguments that = (ServerApiByUidUnblockArguments)o;
        // With no fields to compare, every instance equals every other instance.
        return true;
    }

    @Override
    public int hashCode() {
            // A constant hash agrees with equals, because all instances are equal.
            return 0;
    }

    @Override
    public String toString() { return toString2(); }

    @Override
    public AString toAString(AString sb) {
        // The text form is just the class name followed by empty parentheses.
        sb.add("ServerApiByUidUnblockArguments(");
        
        sb.add(')');
        return sb;
    }
}
