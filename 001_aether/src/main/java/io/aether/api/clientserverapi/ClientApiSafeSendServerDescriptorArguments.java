/*
 * Wraps a single non-null ServerDescriptor and converts it to and from binary by delegating
 * entirely to ServerDescriptor.META, so the wire form is exactly that descriptor's encoding.
 * META_BODY translates decode failures into a SecurityConnectionDropException, including a null
 * that the constructor rejects, and META adds a further translation layer. Equality and hashing
 * follow the wrapped descriptor.
 */
package io.aether.api.clientserverapi;

import io.aether.api.common.ServerDescriptor;
import io.aether.net.fastMeta.FastMetaType;
import io.aether.net.fastMeta.MetaContext;
import io.aether.net.fastMeta.SecurityConnectionDropException;
import io.aether.utils.AString;
import io.aether.utils.ToString;
import io.aether.utils.dataio.DataIn;
import io.aether.utils.dataio.DataOut;

public class ClientApiSafeSendServerDescriptorArguments implements ToString {
    // META_BODY
    public static final FastMetaType<ClientApiSafeSendServerDescriptorArguments> META_BODY = new FastMetaType<ClientApiSafeSendServerDescriptorArguments>() {
        @Override
        public void serialize(MetaContext serializeContext, ClientApiSafeSendServerDescriptorArguments obj, DataOut out) {
            // No bytes of its own are written before or after the descriptor.
            ServerDescriptor.META.serialize(serializeContext, obj.serverDescriptor, out);
        }

        @Override
        public ClientApiSafeSendServerDescriptorArguments deserialize(MetaContext serializeContext, DataIn in) {
            try {
                io.aether.api.common.ServerDescriptor serverDescriptor = ServerDescriptor.META.deserialize(serializeContext, in);
                // If the descriptor decoder returns null, the constructor throws
                // NullPointerException, and the catch below turns that into a connection drop with
                // the message "Body error: Field 'serverDescriptor' cannot be null.".
                return new ClientApiSafeSendServerDescriptorArguments(serverDescriptor);
            } catch (Exception e) {
                throw new SecurityConnectionDropException("Body error: " + e.getMessage());
            }
        }
    };

    // META
    public static final FastMetaType<ClientApiSafeSendServerDescriptorArguments> META = new FastMetaType<ClientApiSafeSendServerDescriptorArguments>() {
        @Override
        public void serialize(MetaContext serializeContext, ClientApiSafeSendServerDescriptorArguments obj, DataOut out) {
            ClientApiSafeSendServerDescriptorArguments.META_BODY.serialize(serializeContext, obj, out);
        }

        @Override
        public ClientApiSafeSendServerDescriptorArguments deserialize(MetaContext serializeContext, DataIn in) {
            try {
                return ClientApiSafeSendServerDescriptorArguments.META_BODY.deserialize(serializeContext, in);
            } catch (SecurityConnectionDropException se) {
                throw se;
            } catch (Exception e) {
                throw new SecurityConnectionDropException("Hierarchy error: " + e.getMessage());
            }
        }
    };


    // fields and constructors
    protected final ServerDescriptor serverDescriptor;

    public ClientApiSafeSendServerDescriptorArguments(ServerDescriptor serverDescriptor) {
        // Rejecting null here makes the field non-null in every constructed instance, so the
        // getter, equals and toAString never see a null descriptor.
        if (serverDescriptor == null) {
            throw new NullPointerException("Field 'serverDescriptor' cannot be null.");
        } else {
            this.serverDescriptor = serverDescriptor;
        }
    }

    // getters and utility functions

    public ServerDescriptor getServerDescriptor() {
        return this.serverDescriptor;
    }


    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || !(o instanceof ClientApiSafeSendServerDescriptorArguments)) return false;
        ClientApiSafeSendServerDescriptorArguments that = (ClientApiSafeSendServerDescriptorArguments) o;
        // Equality is decided entirely by ServerDescriptor.equals on the two wrapped descriptors.
        return java.util.Objects.equals(serverDescriptor, that.serverDescriptor);
    }

    @Override
    public int hashCode() {
        // Objects.hash over one element returns 31 plus the descriptor's hashCode, not the
        // descriptor's hash itself; for example, a descriptor hash of 5 gives 36.
        return java.util.Objects.hash(serverDescriptor);
    }
    @Override
    public String toString() {
        // Delegates to toString2 from the ToString interface; the text itself is built in
        // toAString below.
        return toString2();
    }

    @Override
    public AString toAString(AString sb) {
        sb.add("ClientApiSafeSendServerDescriptorArguments(");
        sb.add("serverDescriptor:");
        sb.add(serverDescriptor);
        sb.add(')');
        return sb;
    }
}
