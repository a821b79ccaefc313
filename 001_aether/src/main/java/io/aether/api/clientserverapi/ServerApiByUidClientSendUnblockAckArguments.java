/*
 * Carries no data and serializes to zero bytes. META is the codec to use: it forwards writing and
 * reading to META_BODY, which writes nothing and returns a new instance on read without consuming
 * input. META turns unexpected exceptions into SecurityConnectionDropException with a "Hierarchy
 * error" prefix and rethrows the ones META_BODY already produced, so callers see one exception
 * type. Because there is no state, equals, hashCode and the text form are identical for all
 * instances.
 */
package io.aether.api.clientserverapi;

import io.aether.net.fastMeta.FastMetaType;
import io.aether.net.fastMeta.MetaContext;
import io.aether.net.fastMeta.SecurityConnectionDropException;
import io.aether.utils.AString;
import io.aether.utils.ToString;
import io.aether.utils.dataio.DataIn;
import io.aether.utils.dataio.DataOut;

public class ServerApiByUidClientSendUnblockAckArguments implements ToString {

    /**
     * Body codec for a type with no fields. No bytes go out on write and none are read back.
     */
    public static final FastMetaType<ServerApiByUidClientSendUnblockAckArguments> META_BODY =
            new FastMetaType<ServerApiByUidClientSendUnblockAckArguments>() {
                @Override
                public void serialize(final MetaContext serializeContext,
                                      final ServerApiByUidClientSendUnblockAckArguments obj,
                                      final DataOut out) {
                }

                @Override
                public ServerApiByUidClientSendUnblockAckArguments deserialize(final MetaContext serializeContext,
                                                                               final DataIn in) {
                    try {
                        // create object
                        ServerApiByUidClientSendUnblockAckArguments obj =
                                new ServerApiByUidClientSendUnblockAckArguments();
                        // return
                        return obj;
                    } catch (Exception e) {
                        // Rethrows a creation failure as SecurityConnectionDropException, with
                        // "Body error: " prepended to the message.
                        throw new SecurityConnectionDropException("Body error: " + e.getMessage());
                    }
                }
            };

    /**
     * Outer codec. It changes only exception handling, not the bytes.
     */
    public static final FastMetaType<ServerApiByUidClientSendUnblockAckArguments> META =
            new FastMetaType<ServerApiByUidClientSendUnblockAckArguments>() {
                @Override
                public void serialize(final MetaContext serializeContext,
                                      final ServerApiByUidClientSendUnblockAckArguments obj,
                                      final DataOut out) {
                    META_BODY.serialize(serializeContext, obj, out);
                }

                @Override
                public ServerApiByUidClientSendUnblockAckArguments deserialize(final MetaContext serializeContext,
                                                                               final DataIn in) {
                    try {
                        return META_BODY.deserialize(serializeContext, in);
                    } catch (SecurityConnectionDropException se) {
                        // Already the expected type, so it is rethrown as is and keeps its "Body
                        // error" text.
                        throw se;
                    } catch (Exception e) {
                        // Other exceptions are mapped. For example, an exception with message "m"
                        // becomes "Hierarchy error: m".
                        throw new SecurityConnectionDropException("Hierarchy error: " + e.getMessage());
                    }
                }
            };

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Subclass instances pass this instanceof check too.
        if (o == null || !(o instanceof ServerApiByUidClientSendUnblockAckArguments)) return false;

        ServerApiByUidClientSendUnblockAckArguments that = (ServerApiByUidClientSendUnblockAckArguments) o;
        // Any instance that passes the check is reported equal.
        return true;
    }

    @Override
    public int hashCode() {
        int result = 0;
        // 0 for every instance, which equals requires since all instances compare equal.
        return result;
    }

    @Override
    public String toString() {
        return this.toString2();
    }

    @Override
    public AString toAString(final AString sb) {

        sb.add("ServerApiByUidClientSendUnblockAckArguments(");

        // Closes the empty field list, giving "ServerApiByUidClientSendUnblockAckArguments()".
        sb.add(')');
        return sb;
    }
}
