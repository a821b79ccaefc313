/*
 * Holds a single long balance and turns it into bytes and back. META_BODY writes the value with
 * writeLong and reads it with readLong, with no validation, so zero and negative values round-trip
 * unchanged. META delegates to META_BODY and ensures any reading failure is reported as a
 * SecurityConnectionDropException.
 */
package io.aether.api.clientserverapi;

import io.aether.net.fastMeta.FastMetaType;
import io.aether.net.fastMeta.MetaContext;
import io.aether.utils.AString;
import io.aether.utils.ToString;
import io.aether.utils.dataio.DataIn;
import io.aether.utils.dataio.DataOut;

import java.util.Objects;

public class ServerApiByUidClientSendBalanceArguments implements ToString {

    public static final FastMetaType<ServerApiByUidClientSendBalanceArguments> META_BODY = new FastMetaType<>() {

        @Override
        public void serialize(MetaContext serializeContext, ServerApiByUidClientSendBalanceArguments obj, DataOut out) {
            // The whole body is this one long, so the reader must read exactly one long back.
            out.writeLong(obj.balance);
        }

        @Override
        public ServerApiByUidClientSendBalanceArguments deserialize(MetaContext serializeContext, DataIn in) {
            try {
                long balance = in.readLong();
                return new ServerApiByUidClientSendBalanceArguments(balance);
            } catch (Exception e) {
                // Any exception while reading the long is rethrown as this type, with "Body error:
                // " in front of the original message.
                throw new io.aether.net.fastMeta.SecurityConnectionDropException("Body error: " + e.getMessage());
            }
        }
    };
    public static final FastMetaType<ServerApiByUidClientSendBalanceArguments> META = new FastMetaType<>() {

        @Override
        public void serialize(MetaContext serializeContext, ServerApiByUidClientSendBalanceArguments obj, DataOut out) {
            META_BODY.serialize(serializeContext, obj, out);
        }

        @Override
        public ServerApiByUidClientSendBalanceArguments deserialize(MetaContext serializeContext, DataIn in) {
            try {
                return META_BODY.deserialize(serializeContext, in);
            } catch (io.aether.net.fastMeta.SecurityConnectionDropException se) {
                throw se;
            } catch (Exception e) {
                throw new io.aether.net.fastMeta.SecurityConnectionDropException("Hierarchy error: " + e.getMessage());
            }
        }
    };




    protected final long balance;

    // ----- Constructor -----

    public ServerApiByUidClientSendBalanceArguments(long balance) {
        // There is no range check: any long, including a negative value, is accepted.
        this.balance = balance;
    }

    public long getBalance() { return balance; }


    // ----- Standard methods -----

    @Override public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || !(o instanceof ServerApiByUidClientSendBalanceArguments)) return false;

        ServerApiByUidClientSendBalanceArguments that = (ServerApiByUidClientSendBalanceArguments) o;
        // Both longs are boxed and compared by value, so two instances holding 500 are equal.
        return Objects.equals(balance, that.balance);
    }

    @Override public int hashCode() {
        // Hashes the boxed balance, so instances that are equal under equals get the same hash.
        return Objects.hash(
            balance
        );
    }

    @Override public String toString() { return toString2(); }

    @Override
    public AString toAString(AString sb) {
        sb.add("ServerApiByUidClientSendBalanceArguments(");
        sb.add("balance:").add(balance);
        sb.add(')');
        return sb;
    }

}
