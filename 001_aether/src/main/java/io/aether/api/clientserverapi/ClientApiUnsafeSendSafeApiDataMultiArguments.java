/*
 * Pairs a 16-bit backId with a LoginClientStream and encodes them in a fixed order. backId is
 * written with writeShort, and then the stream goes through LoginClientStream.META. deserialize
 * reads the two parts in the same order, so any change to one method must be matched in the other.
 * META wraps META_BODY so that every failure reaches the caller as a
 * SecurityConnectionDropException. Only data is checked for null, since backId is a primitive.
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

public class ClientApiUnsafeSendSafeApiDataMultiArguments implements ToString {
    public static final FastMetaType<ClientApiUnsafeSendSafeApiDataMultiArguments> META_BODY=new FastMetaType<>() {
        @Override
        public void serialize(MetaContext metaContext, ClientApiUnsafeSendSafeApiDataMultiArguments obj, DataOut out) {
            // backId goes first, ahead of the variable-length stream. The reader can then take a
            // fixed-size short before handing the rest to LoginClientStream.META.
            out.writeShort(obj.backId);
            LoginClientStream.META.serialize(metaContext,obj.data,out);
        }

        @Override
        public ClientApiUnsafeSendSafeApiDataMultiArguments deserialize(MetaContext metaContext, DataIn in) {
            try {
                // The read order mirrors serialize: the short first, then the stream. Swapping the
                // two would misread every message.
                short backId = in.readShort();
                LoginClientStream data = LoginClientStream.META.deserialize(metaContext,in);
                return new ClientApiUnsafeSendSafeApiDataMultiArguments(backId,data);
            } catch (Exception e) {
                // Any read failure, such as running out of input part way through, becomes a
                // SecurityConnectionDropException prefixed with "Body error".
                throw new SecurityConnectionDropException("Body error: " + e.getMessage());
            }
        }
    };
    public static final FastMetaType<ClientApiUnsafeSendSafeApiDataMultiArguments> META=new FastMetaType<>() {
        @Override
        public void serialize(MetaContext metaContext, ClientApiUnsafeSendSafeApiDataMultiArguments obj, DataOut out) {
            ClientApiUnsafeSendSafeApiDataMultiArguments.META_BODY.serialize(metaContext, obj, out);
        }

        @Override
        public ClientApiUnsafeSendSafeApiDataMultiArguments deserialize(MetaContext metaContext, DataIn in) {
            try {
                return ClientApiUnsafeSendSafeApiDataMultiArguments.META_BODY.deserialize(metaContext, in);
            } catch (SecurityConnectionDropException se) {
                // A SecurityConnectionDropException from the body is rethrown as is, so it is not
                // wrapped a second time.
                throw se;
            } catch (Exception e) {
                throw new SecurityConnectionDropException("Hierarchy error: " + e.getMessage());
            }
        }
    };
    /**
     * backId needs no validation because a short cannot be null, and every value in its range is
     * accepted.
     */
    protected final short backId;
    protected final LoginClientStream data;

    public ClientApiUnsafeSendSafeApiDataMultiArguments(short backId, LoginClientStream data) {
        if(data==null) {
            throw new NullPointerException("Field 'data' cannot be null.");
        }
        this.backId=backId;
        this.data=data;
    }

    public short getBackId() {
        return this.backId;
    }

    public LoginClientStream getData() {
        return this.data;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || !(o instanceof ClientApiUnsafeSendSafeApiDataMultiArguments)) return false;
        ClientApiUnsafeSendSafeApiDataMultiArguments that = (ClientApiUnsafeSendSafeApiDataMultiArguments) o;
        // Objects.equals boxes both shorts to Short, whose equals compares the values. The result
        // therefore matches a plain == on backId.
        return Objects.equals(backId, that.backId) &&
               Objects.equals(data, that.data);
    }

    @Override
    public int hashCode() {
        // Both fields go into the hash, mirroring the two fields compared in equals.
        return Objects.hash(backId,data);
    }

    @Override
    public String toString() {
        return this.toString2();
    }

    @Override
    public AString toAString(AString sb) {
        sb.add("ClientApiUnsafeSendSafeApiDataMultiArguments(");
        sb.add("backId:");
        sb.add(backId);sb.add(", ");
        sb.add("data:");
        sb.add(data);sb.add(')');
        return sb;
    }
}
