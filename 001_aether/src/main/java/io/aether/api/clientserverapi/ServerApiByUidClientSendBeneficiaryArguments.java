/*
 * Holds one UUID and turns it into bytes and back through FastMeta.META_UUID. META_BODY holds the
 * encoding. META delegates to it and makes sure anything that goes wrong while reading reaches the
 * caller as a SecurityConnectionDropException. The constructor stores the UUID without a null
 * check, and equals, hashCode and toAString all use that one field.
 */
package io.aether.api.clientserverapi;

import io.aether.net.fastMeta.FastMeta;
import io.aether.net.fastMeta.FastMetaType;
import io.aether.net.fastMeta.MetaContext;
import io.aether.utils.AString;
import io.aether.utils.ToString;
import io.aether.utils.dataio.DataIn;
import io.aether.utils.dataio.DataOut;

import java.util.Objects;

public class ServerApiByUidClientSendBeneficiaryArguments implements ToString {

    public static final FastMetaType<ServerApiByUidClientSendBeneficiaryArguments> META_BODY = new FastMetaType<>() {

        @Override
        public void serialize(MetaContext serializeContext, ServerApiByUidClientSendBeneficiaryArguments obj, DataOut out) {
            // The body consists of the UUID alone, in whatever format META_UUID defines.
            FastMeta.META_UUID.serialize(serializeContext, obj.uid, out);
        }

        @Override
        public ServerApiByUidClientSendBeneficiaryArguments deserialize(MetaContext serializeContext, DataIn in) {
            try {
                // Reads the UUID with the same META_UUID type that wrote it, so both sides must
                // agree on its encoding.
                java.util.UUID uid = FastMeta.META_UUID.deserialize(serializeContext, in);
                return new ServerApiByUidClientSendBeneficiaryArguments(uid);
            } catch (Exception e) {
                // Every exception from reading is wrapped with the "Body error: " prefix followed
                // by the original message.
                throw new io.aether.net.fastMeta.SecurityConnectionDropException("Body error: " + e.getMessage());
            }
        }
    };
    public static final FastMetaType<ServerApiByUidClientSendBeneficiaryArguments> META = new FastMetaType<>() {

        @Override
        public void serialize(MetaContext serializeContext, ServerApiByUidClientSendBeneficiaryArguments obj, DataOut out) {
            META_BODY.serialize(serializeContext, obj, out);
        }

        @Override
        public ServerApiByUidClientSendBeneficiaryArguments deserialize(MetaContext serializeContext, DataIn in) {
            try {
                return META_BODY.deserialize(serializeContext, in);
            } catch (io.aether.net.fastMeta.SecurityConnectionDropException se) {
                throw se;
            } catch (Exception e) {
                throw new io.aether.net.fastMeta.SecurityConnectionDropException("Hierarchy error: " + e.getMessage());
            }
        }
    };




    protected final java.util.UUID uid;

    // ----- Constructor -----

    public ServerApiByUidClientSendBeneficiaryArguments(java.util.UUID uid) {
        this.uid = uid;
    }
    public java.util.UUID getUid() { return uid; }


    // ----- Standard methods -----

    @Override public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || !(o instanceof ServerApiByUidClientSendBeneficiaryArguments)) return false;

        ServerApiByUidClientSendBeneficiaryArguments that = (ServerApiByUidClientSendBeneficiaryArguments) o;
        // Objects.equals returns true when both uids are null and false when only one is.
        return Objects.equals(uid, that.uid);
    }

    @Override public int hashCode() {
        // Objects.hash accepts a null uid, so hashing does not fail on an instance built with
        // null.
        return Objects.hash(
            uid
        );
    }

    @Override public String toString() { return toString2(); }

    @Override
    public AString toAString(AString sb) {
        sb.add("ServerApiByUidClientSendBeneficiaryArguments(");
        sb.add("uid:").add(uid);
        sb.add(')');
        return sb;
    }

}
