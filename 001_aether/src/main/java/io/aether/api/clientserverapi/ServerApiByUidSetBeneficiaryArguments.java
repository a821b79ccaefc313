/*
 * Carries the single argument of a request that sets a beneficiary: the beneficiary's UUID.
 * META_BODY encodes the uid with FastMeta.META_UUID and decodes it the same way into a new
 * instance. META is the entry point and delegates to META_BODY. Decoding failures become a
 * SecurityConnectionDropException with a "Body error:" prefix. META rethrows that unchanged and
 * wraps any other exception with "Hierarchy error:".
 */
package io.aether.api.clientserverapi;

import io.aether.net.fastMeta.FastMeta;
import io.aether.net.fastMeta.FastMetaType;
import io.aether.net.fastMeta.MetaContext;
import io.aether.net.fastMeta.SecurityConnectionDropException;
import io.aether.utils.AString;
import io.aether.utils.ToString;
import io.aether.utils.dataio.DataIn;
import io.aether.utils.dataio.DataOut;

import java.util.Objects;
import java.util.UUID;

public class ServerApiByUidSetBeneficiaryArguments implements ToString {
    public static final FastMetaType<ServerApiByUidSetBeneficiaryArguments> META_BODY = new FastMetaType<>() {

        // The whole body is the uid in META_UUID's encoding, with no extra header or trailer, so
        // both sides must read and write exactly this one field.
        @Override
        public void serialize(MetaContext context, ServerApiByUidSetBeneficiaryArguments obj, DataOut out) {
            FastMeta.META_UUID.serialize(context, obj.uid, out);
        }

        @Override
        public ServerApiByUidSetBeneficiaryArguments deserialize(MetaContext context, DataIn in) {
            // Whatever META_UUID throws while reading is caught and rethrown as a Body error, so
            // callers see only SecurityConnectionDropException.
            try {
                UUID uid = FastMeta.META_UUID.deserialize(context, in);
                return new ServerApiByUidSetBeneficiaryArguments(uid);
            } catch (Exception e) {
                throw new SecurityConnectionDropException("Body error: " + e.getMessage());
            }
        }

    };
    public static final FastMetaType<ServerApiByUidSetBeneficiaryArguments> META = new FastMetaType<>() {


        @Override
        public void serialize(MetaContext context, ServerApiByUidSetBeneficiaryArguments obj, DataOut out) {
            META_BODY.serialize(context, obj, out);
        }

        @Override
        public ServerApiByUidSetBeneficiaryArguments deserialize(MetaContext context, DataIn in) {
            try {
                return META_BODY.deserialize(context, in);
            } catch (SecurityConnectionDropException se) {
                throw se;
            } catch (Exception e) {
                throw new SecurityConnectionDropException("Hierarchy error: " + e.getMessage());
            }
        }

    };

    /**
     * A null uid is accepted by the constructor; Objects.equals and Objects.hash keep equals and
     * hashCode from throwing in that case.
     */
    protected final UUID uid;

    public ServerApiByUidSetBeneficiaryArguments(UUID uid) {
        this.uid = uid;
    }

    /**
     * @return The beneficiary uid
     */
    public UUID getUid() {
        return uid;
    }


    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || !(o instanceof ServerApiByUidSetBeneficiaryArguments)) return false;
        ServerApiByUidSetBeneficiaryArguments that = (ServerApiByUidSetBeneficiaryArguments) o;
        return Objects.equals(uid, that.uid);
    }

    @Override
    public int hashCode() {
        return Objects.hash(uid);
    }

    @Override
    public String toString() {
        return toString2();
    }

    /**
     * The output has the form of the class name followed by "(uid:" and the uid value, then a
     * closing parenthesis.
     */
    @Override
    public AString toAString(AString sb) {
        sb.add("ServerApiByUidSetBeneficiaryArguments(");
            sb.add("uid:");
            sb.add(uid);
        sb.add(')');
        return sb;
    }
}
