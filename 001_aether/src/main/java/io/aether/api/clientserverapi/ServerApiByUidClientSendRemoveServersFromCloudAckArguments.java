/*
 * An argument that carries no data: its presence is the whole message. Serializing writes no bytes
 * and deserializing reads none, and it just builds a new instance. META delegates to META_BODY and
 * reports failures as a SecurityConnectionDropException, as the other argument types do. Since
 * there are no fields, all instances are equal and share one hash.
 */
package io.aether.api.clientserverapi;

import io.aether.net.fastMeta.FastMetaType;
import io.aether.net.fastMeta.MetaContext;
import io.aether.net.fastMeta.SecurityConnectionDropException;
import io.aether.utils.AString;
import io.aether.utils.ToString;
import io.aether.utils.dataio.DataIn;
import io.aether.utils.dataio.DataOut;

public class ServerApiByUidClientSendRemoveServersFromCloudAckArguments implements ToString {

    /**
     * The encoding is empty, so this argument takes up no bytes in the stream.
     */
    public static final FastMetaType<ServerApiByUidClientSendRemoveServersFromCloudAckArguments> META_BODY = new FastMetaType<ServerApiByUidClientSendRemoveServersFromCloudAckArguments>() {
        @Override
        public void serialize(MetaContext context, ServerApiByUidClientSendRemoveServersFromCloudAckArguments obj, DataOut out) {
        }

        @Override
        public ServerApiByUidClientSendRemoveServersFromCloudAckArguments deserialize(MetaContext context, DataIn in) {
            try {
                // No input is read, so this cannot fail on a short stream; the catch only covers
                // the constructor.
                return new ServerApiByUidClientSendRemoveServersFromCloudAckArguments();
            } catch (Exception e) {
                throw new SecurityConnectionDropException("Body error: " + e.getMessage());
            }
        }
    };

    public static final FastMetaType<ServerApiByUidClientSendRemoveServersFromCloudAckArguments> META = new FastMetaType<ServerApiByUidClientSendRemoveServersFromCloudAckArguments>() {
        @Override
        public void serialize(MetaContext context, ServerApiByUidClientSendRemoveServersFromCloudAckArguments obj, DataOut out) {
            // Writes nothing, as META_BODY does, so the two types stay byte-compatible.
            META_BODY.serialize(context, obj, out);
        }

        @Override
        public ServerApiByUidClientSendRemoveServersFromCloudAckArguments deserialize(MetaContext context, DataIn in) {
            try {
                return META_BODY.deserialize(context, in);
            } catch (SecurityConnectionDropException se) {
                // Kept unchanged so a body error is not wrapped twice.
                throw se;
            } catch (Exception e) {
                // Other exceptions are reported with the "Hierarchy error: " prefix.
                throw new SecurityConnectionDropException("Hierarchy error: " + e.getMessage());
            }
        }
    };

    public ServerApiByUidClientSendRemoveServersFromCloudAckArguments(
    ) {
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || !(o instanceof ServerApiByUidClientSendRemoveServersFromCloudAckArguments)) return false;
        // With no fields to compare, any non-null instance of this class or a subclass equals any
        // other.
        return true;
    }

    @Override
    public int hashCode() {
        // A constant hash matches equals, since every pair of instances is equal.
        return 0;
    }

    @Override
    public String toString() {
        return toString2();
    }

    @Override
    public AString toAString(AString sb) {
        // The text form is always just the class name followed by empty parentheses.
        sb.add("ServerApiByUidClientSendRemoveServersFromCloudAckArguments(");
        sb.add(')');
        return sb;
    }

}
