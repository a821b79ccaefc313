/*
 * Represents an empty argument list whose serialized size is zero bytes. Two static codecs
 * cooperate: META is the entry point and forwards to META_BODY, and META_BODY performs the actual
 * work, which for an empty type means writing nothing and returning a new object on read. The only
 * logic is in the exception handling: body errors carry a "Body error" prefix, and other errors
 * caught in META carry a "Hierarchy error" prefix. All instances are interchangeable for equals
 * and hashCode.
 */
package io.aether.api.clientserverapi;

import io.aether.net.fastMeta.FastMetaType;
import io.aether.net.fastMeta.MetaContext;
import io.aether.net.fastMeta.SecurityConnectionDropException;
import io.aether.utils.AString;
import io.aether.utils.ToString;
import io.aether.utils.dataio.DataIn;
import io.aether.utils.dataio.DataOut;

public class ServerApiByUidClientSendSetMsgTimeLimitAckArguments implements ToString {

    /**
     * Inner codec with an empty layout. Nothing is written to DataOut and nothing is read from
     * DataIn.
     */
    public static final FastMetaType<ServerApiByUidClientSendSetMsgTimeLimitAckArguments> META_BODY =
            new FastMetaType<ServerApiByUidClientSendSetMsgTimeLimitAckArguments>() {
                @Override
                public void serialize(final MetaContext serializeContext,
                                      final ServerApiByUidClientSendSetMsgTimeLimitAckArguments obj,
                                      final DataOut out) {
                }

                @Override
                public ServerApiByUidClientSendSetMsgTimeLimitAckArguments deserialize(
                        final MetaContext serializeContext,
                        final DataIn in) {
                    try {
                        // create object
                        ServerApiByUidClientSendSetMsgTimeLimitAckArguments obj =
                                new ServerApiByUidClientSendSetMsgTimeLimitAckArguments();
                        // return
                        return obj;
                    } catch (Exception e) {
                        // Wraps a creation failure as SecurityConnectionDropException, prefixing
                        // the message with "Body error: ".
                        throw new SecurityConnectionDropException("Body error: " + e.getMessage());
                    }
                }
            };

    /**
     * Public codec. It adds exception mapping around META_BODY but no bytes of its own.
     */
    public static final FastMetaType<ServerApiByUidClientSendSetMsgTimeLimitAckArguments> META =
            new FastMetaType<ServerApiByUidClientSendSetMsgTimeLimitAckArguments>() {
                @Override
                public void serialize(final MetaContext serializeContext,
                                      final ServerApiByUidClientSendSetMsgTimeLimitAckArguments obj,
                                      final DataOut out) {
                    META_BODY.serialize(serializeContext, obj, out);
                }

                @Override
                public ServerApiByUidClientSendSetMsgTimeLimitAckArguments deserialize(
                        final MetaContext serializeContext,
                        final DataIn in) {
                    try {
                        return META_BODY.deserialize(serializeContext, in);
                    } catch (SecurityConnectionDropException se) {
                        // The exception is not wrapped again, so the "Body error" prefix set in
                        // META_BODY stays intact.
                        throw se;
                    } catch (Exception e) {
                        // Remaining exceptions are converted. A null message still yields
                        // "Hierarchy error: null".
                        throw new SecurityConnectionDropException("Hierarchy error: " + e.getMessage());
                    }
                }
            };

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // An instanceof check, so subclass instances also compare equal.
        if (o == null || !(o instanceof ServerApiByUidClientSendSetMsgTimeLimitAckArguments)) return false;

        ServerApiByUidClientSendSetMsgTimeLimitAckArguments that =
                (ServerApiByUidClientSendSetMsgTimeLimitAckArguments) o;
        // With nothing to compare, any object of this type equals this one.
        return true;
    }

    @Override
    public int hashCode() {
        int result = 0;
        // Fixed at 0, consistent with equals returning true for all instances.
        return result;
    }

    @Override
    public String toString() {
        return this.toString2();
    }

    @Override
    public AString toAString(final AString sb) {

        sb.add("ServerApiByUidClientSendSetMsgTimeLimitAckArguments(");

        // Always yields "ServerApiByUidClientSendSetMsgTimeLimitAckArguments()", appended to the
        // caller's sb, which is then returned.
        sb.add(')');
        return sb;
    }
}
