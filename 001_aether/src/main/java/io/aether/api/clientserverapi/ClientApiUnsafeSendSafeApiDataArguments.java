/*
 * Wraps one LoginClientStream and moves it to and from bytes by handing all the work to
 * LoginClientStream.META, so the body adds no bytes of its own. META_BODY reports its own failures
 * as "Body error". META forwards to META_BODY and converts any other failure into a
 * SecurityConnectionDropException with a "Hierarchy error" message. The constructor rejects null
 * data, so serialize can rely on the field being set.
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

public class ClientApiUnsafeSendSafeApiDataArguments implements ToString {
    public static final FastMetaType<ClientApiUnsafeSendSafeApiDataArguments> META_BODY=new FastMetaType<>() {
        @Override
        public void serialize(MetaContext metaContext, ClientApiUnsafeSendSafeApiDataArguments obj, DataOut out) {
            // The wire form of this object is exactly the wire form of the stream, with no length
            // or marker around it.
            LoginClientStream.META.serialize(metaContext,obj.data,out);
        }

        @Override
        public ClientApiUnsafeSendSafeApiDataArguments deserialize(MetaContext metaContext, DataIn in) {
            try {
                // A failure inside LoginClientStream.META, including a nested
                // SecurityConnectionDropException, is caught below. It is replaced by a new
                // exception whose message starts with "Body error".
                LoginClientStream data = LoginClientStream.META.deserialize(metaContext,in);
                return new ClientApiUnsafeSendSafeApiDataArguments(data);
            } catch (Exception e) {
                throw new SecurityConnectionDropException("Body error: " + e.getMessage());
            }
        }
    };
    public static final FastMetaType<ClientApiUnsafeSendSafeApiDataArguments> META=new FastMetaType<>() {
        @Override
        public void serialize(MetaContext metaContext, ClientApiUnsafeSendSafeApiDataArguments obj, DataOut out) {
            ClientApiUnsafeSendSafeApiDataArguments.META_BODY.serialize(metaContext, obj, out);
        }

        @Override
        public ClientApiUnsafeSendSafeApiDataArguments deserialize(MetaContext metaContext, DataIn in) {
            try {
                return ClientApiUnsafeSendSafeApiDataArguments.META_BODY.deserialize(metaContext, in);
            } catch (SecurityConnectionDropException se) {
                throw se;
            } catch (Exception e) {
                throw new SecurityConnectionDropException("Hierarchy error: " + e.getMessage());
            }
        }
    };
    protected final LoginClientStream data;

    public ClientApiUnsafeSendSafeApiDataArguments(LoginClientStream data) {
        if(data==null) {
            throw new NullPointerException("Field 'data' cannot be null.");
        }
        this.data=data;
    }

    public LoginClientStream getData() {
        return this.data;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || !(o instanceof ClientApiUnsafeSendSafeApiDataArguments)) return false;
        ClientApiUnsafeSendSafeApiDataArguments that = (ClientApiUnsafeSendSafeApiDataArguments) o;
        // Equality depends entirely on LoginClientStream.equals. Two wrappers are equal exactly
        // when their streams are.
        return Objects.equals(data, that.data);
    }

    @Override
    public int hashCode() {
        // The hash is built from the one field that equals compares, so equal objects get equal
        // hashes.
        return Objects.hash(data);
    }

    @Override
    public String toString() {
        return this.toString2();
    }

    @Override
    public AString toAString(AString sb) {
        sb.add("ClientApiUnsafeSendSafeApiDataArguments(");
        sb.add("data:");
        sb.add(data);sb.add(')');
        return sb;
    }
}
