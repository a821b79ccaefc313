/*
 * A field-less argument type whose wire form is empty. Callers encode and decode through META,
 * which forwards to META_BODY. META_BODY writes no bytes and, on read, constructs an instance
 * without consuming input. Exceptions are funnelled into SecurityConnectionDropException:
 * META_BODY labels its own failures "Body error", and META lets those through while labelling
 * others "Hierarchy error". Every instance is equal to every other and hashes to 0.
 */
package io.aether.api.clientserverapi;

import io.aether.net.fastMeta.FastMetaType;
import io.aether.net.fastMeta.MetaContext;
import io.aether.net.fastMeta.SecurityConnectionDropException;
import io.aether.utils.AString;
import io.aether.utils.ToString;
import io.aether.utils.dataio.DataIn;
import io.aether.utils.dataio.DataOut;

public class ServerApiByUidClientSendSetParentAckArguments implements ToString {

    /**
     * Empty body codec. Serialize is a no-op and deserialize reads nothing from in.
     */
    public static final FastMetaType<ServerApiByUidClientSendSetParentAckArguments> META_BODY =
            new FastMetaType<ServerApiByUidClientSendSetParentAckArguments>() {
                @Override
                public void serialize(final MetaContext serializeContext,
                                      final ServerApiByUidClientSendSetParentAckArguments obj,
                                      final DataOut out) {
                }

                @Override
                public ServerApiByUidClientSendSetParentAckArguments deserialize(
                        final MetaContext serializeContext,
                        final DataIn in) {
                    try {
                        // create object
                        ServerApiByUidClientSendSetParentAckArguments obj =
                                new ServerApiByUidClientSendSetParentAckArguments();
                        // return
                        return obj;
                    } catch (Exception e) {
                        // Creation errors are reported as SecurityConnectionDropException with the
                        // prefix "Body error: ".
                        throw new SecurityConnectionDropException("Body error: " + e.getMessage());
                    }
                }
            };

    public static final FastMetaType<ServerApiByUidClientSendSetParentAckArguments> META =
            new FastMetaType<ServerApiByUidClientSendSetParentAckArguments>() {
                @Override
                public void serialize(final MetaContext serializeContext,
                                      final ServerApiByUidClientSendSetParentAckArguments obj,
                                      final DataOut out) {
                    // Delegates directly, so the outer encoding matches the body encoding of zero
                    // bytes.
                    META_BODY.serialize(serializeContext, obj, out);
                }

                @Override
                public ServerApiByUidClientSendSetParentAckArguments deserialize(
                        final MetaContext serializeContext,
                        final DataIn in) {
                    try {
                        return META_BODY.deserialize(serializeContext, in);
                    } catch (SecurityConnectionDropException se) {
                        // Passed through so a body failure is not wrapped a second time.
                        throw se;
                    } catch (Exception e) {
                        // Non-security exceptions become "Hierarchy error: " plus their message.
                        throw new SecurityConnectionDropException("Hierarchy error: " + e.getMessage());
                    }
                }
            };

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Accepts this class and its subclasses. Null yields false.
        if (o == null || !(o instanceof ServerApiByUidClientSendSetParentAckArguments)) return false;

        ServerApiByUidClientSendSetParentAckArguments that = (ServerApiByUidClientSendSetParentAckArguments) o;
        // No fields, so the comparison succeeds for any accepted object.
        return true;
    }

    @Override
    public int hashCode() {
        int result = 0;
        // Constant 0, in line with equals treating all instances as equal.
        return result;
    }

    @Override
    public String toString() {
        return this.toString2();
    }

    @Override
    public AString toAString(final AString sb) {

        sb.add("ServerApiByUidClientSendSetParentAckArguments(");

        // The output is "ServerApiByUidClientSendSetParentAckArguments()", with an empty field
        // list.
        sb.add(')');
        return sb;
    }
}
