/*
 * Defines an argument type with no fields, so its encoded form is zero bytes. META is the outer
 * codec: it hands both directions to META_BODY, which writes nothing, reads nothing and returns a
 * new instance. META adds one layer of error mapping, so a decoding failure leaves either codec as
 * SecurityConnectionDropException. With no state, every instance equals every other and all hash
 * to 0.
 */
package io.aether.api.clientserverapi;

import io.aether.net.fastMeta.FastMetaType;
import io.aether.net.fastMeta.MetaContext;
import io.aether.net.fastMeta.SecurityConnectionDropException;
import io.aether.utils.AString;
import io.aether.utils.ToString;
import io.aether.utils.dataio.DataIn;
import io.aether.utils.dataio.DataOut;

public class ServerApiByUidClientSendSetBeneficiaryAckArguments implements ToString {

    /**
     * Body codec. There are no fields, so serialize writes no bytes and deserialize consumes none,
     * leaving the DataIn position unchanged.
     */
    public static final FastMetaType<ServerApiByUidClientSendSetBeneficiaryAckArguments> META_BODY =
            new FastMetaType<ServerApiByUidClientSendSetBeneficiaryAckArguments>() {
                @Override
                public void serialize(final MetaContext serializeContext,
                                      final ServerApiByUidClientSendSetBeneficiaryAckArguments obj,
                                      final DataOut out) {
                }

                @Override
                public ServerApiByUidClientSendSetBeneficiaryAckArguments deserialize(
                        final MetaContext serializeContext,
                        final DataIn in) {
                    try {
                        // create object
                        ServerApiByUidClientSendSetBeneficiaryAckArguments obj =
                                new ServerApiByUidClientSendSetBeneficiaryAckArguments();
                        // return
                        return obj;
                    } catch (Exception e) {
                        // A failure while building the object is rethrown as
                        // SecurityConnectionDropException with the prefix "Body error: ".
                        throw new SecurityConnectionDropException("Body error: " + e.getMessage());
                    }
                }
            };

    /**
     * Outer codec. Its byte layout is identical to META_BODY's because it only delegates.
     */
    public static final FastMetaType<ServerApiByUidClientSendSetBeneficiaryAckArguments> META =
            new FastMetaType<ServerApiByUidClientSendSetBeneficiaryAckArguments>() {
                @Override
                public void serialize(final MetaContext serializeContext,
                                      final ServerApiByUidClientSendSetBeneficiaryAckArguments obj,
                                      final DataOut out) {
                    META_BODY.serialize(serializeContext, obj, out);
                }

                @Override
                public ServerApiByUidClientSendSetBeneficiaryAckArguments deserialize(final MetaContext serializeContext,
                                                                                      final DataIn in) {
                    try {
                        return META_BODY.deserialize(serializeContext, in);
                    } catch (SecurityConnectionDropException se) {
                        // Rethrown as is, so a body failure keeps its "Body error" message instead
                        // of being wrapped a second time.
                        throw se;
                    } catch (Exception e) {
                        // Any other exception gets the "Hierarchy error: " prefix. A
                        // RuntimeException with a null message gives "Hierarchy error: null"
                        // through string concatenation.
                        throw new SecurityConnectionDropException("Hierarchy error: " + e.getMessage());
                    }
                }
            };

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // The instanceof test also accepts subclasses, and with no fields to compare, any match
        // returns true.
        if (o == null || !(o instanceof ServerApiByUidClientSendSetBeneficiaryAckArguments)) return false;

        ServerApiByUidClientSendSetBeneficiaryAckArguments that = (ServerApiByUidClientSendSetBeneficiaryAckArguments) o;
        return true;
    }

    @Override
    public int hashCode() {
        int result = 0;
        // A constant 0 keeps hashCode consistent with equals, which treats all instances as equal.
        return result;
    }

    @Override
    public String toString() {
        return this.toString2();
    }

    @Override
    public AString toAString(final AString sb) {

        sb.add("ServerApiByUidClientSendSetBeneficiaryAckArguments(");

        // The result is always "ServerApiByUidClientSendSetBeneficiaryAckArguments()". The same sb
        // is returned so callers can keep appending.
        sb.add(')');
        return sb;
    }
}
