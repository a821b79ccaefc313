/*
 * Carries an array of ServerDescriptor values as the argument set of one message, and converts it
 * to and from the wire. META_BODY writes the element count and then each descriptor through
 * ServerDescriptor.META, and reads them back in the same order. META wraps META_BODY and is the
 * entry point for callers. Any failure while reading becomes a SecurityConnectionDropException, so
 * a malformed body ends the connection instead of yielding a partial object. Equality and hashing
 * compare array contents, not array identity.
 */
package io.aether.api.clientserverapi;

import io.aether.api.common.ServerDescriptor;
import io.aether.net.fastMeta.DeserializerPackNumber;
import io.aether.net.fastMeta.FastMetaType;
import io.aether.net.fastMeta.MetaContext;
import io.aether.net.fastMeta.SecurityConnectionDropException;
import io.aether.net.fastMeta.SerializerPackNumber;
import io.aether.utils.AString;
import io.aether.utils.ToString;
import io.aether.utils.dataio.DataIn;
import io.aether.utils.dataio.DataOut;


import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

public class ClientApiSafeSendServerDescriptorsArguments implements ToString {
    /**
     * Never null after construction, but may be empty. The caller's array is stored without a
     * copy, so later writes to it change this object and its hash.
     */
    protected final ServerDescriptor[] serverDescriptors;

    /**
     * Rejects null up front so that META_BODY, equals and hashCode can use the array without null
     * checks.
     */
    public ClientApiSafeSendServerDescriptorsArguments(ServerDescriptor serverDescriptors[]) {
        if(serverDescriptors == null)
            throw new NullPointerException("Field 'serverDescriptors' cannot be null.");

        this.serverDescriptors = serverDescriptors;
    }

    public ServerDescriptor[] getServerDescriptors() {
        return serverDescriptors;
    }

    public boolean serverDescriptorsContains(ServerDescriptor el) {
        // Linear scan using each element's equals. It returns true if any element matches,
        // including a null element when el is null.
        return Arrays.asList(serverDescriptors).contains(el);
    }

    public static final FastMetaType<ClientApiSafeSendServerDescriptorsArguments> META_BODY = new FastMetaType<ClientApiSafeSendServerDescriptorsArguments>() {
        @Override
        public void serialize(MetaContext context, ClientApiSafeSendServerDescriptorsArguments obj, DataOut out) {
            // The count goes first so the reader knows how many descriptors follow. An empty array
            // writes only a count of 0.
            SerializerPackNumber.INSTANCE.put(out, obj.serverDescriptors.length);
            for (ServerDescriptor out_e : obj.serverDescriptors)
                ServerDescriptor.META.serialize(context, out_e, out);
        }

        @Override
        public ClientApiSafeSendServerDescriptorsArguments deserialize(MetaContext context, DataIn in) {
            try {
                // A count of zero or less skips the loop and yields an empty array. A read failure
                // partway through the loop is caught below.
                int arraySize = DeserializerPackNumber.INSTANCE.put(in).intValue();
                List<ServerDescriptor> in_list = new ArrayList<>();
                for (int i = 0; i < arraySize; i++)
                    in_list.add(ServerDescriptor.META.deserialize(context, in));
                ServerDescriptor[] in_serverDescriptors = in_list.toArray(new ServerDescriptor[0]);
                return new ClientApiSafeSendServerDescriptorsArguments(in_serverDescriptors);
            } catch (Exception e) {
                // Every exception from this body, whatever its source, becomes a connection drop
                // tagged "Body error: " plus the original message.
                throw new SecurityConnectionDropException("Body error: " + e.getMessage());
            }
        }
    };

    public static final FastMetaType<ClientApiSafeSendServerDescriptorsArguments> META = new FastMetaType<ClientApiSafeSendServerDescriptorsArguments>() {
        @Override
        public void serialize(MetaContext context, ClientApiSafeSendServerDescriptorsArguments obj, DataOut out) {
            META_BODY.serialize(context, obj, out);
        }

        @Override
        public ClientApiSafeSendServerDescriptorsArguments deserialize(MetaContext context, DataIn in) {
            // A SecurityConnectionDropException is rethrown unchanged, so a body failure keeps its
            // "Body error" text. Only other exceptions get the "Hierarchy error" prefix.
            try {
                return META_BODY.deserialize(context, in);
            } catch (SecurityConnectionDropException se) {
                throw se;
            } catch (Exception e) {
                throw new SecurityConnectionDropException("Hierarchy error: " + e.getMessage());
            }
        }
    };

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // The instanceof check also admits subclasses and rejects null by itself.
        if (o == null || !(o instanceof ClientApiSafeSendServerDescriptorsArguments)) return false;
        ClientApiSafeSendServerDescriptorsArguments that = (ClientApiSafeSendServerDescriptorsArguments) o;
        return Arrays.equals(serverDescriptors, that.serverDescriptors);
    }

    @Override
    public int hashCode() {
        // Wraps the content hash once more in Objects.hash, giving 31 +
        // Arrays.hashCode(serverDescriptors). For an empty array that is 31 + 1 = 32, consistent
        // with equals, which treats all empty instances as equal.
        return Objects.hash(Arrays.hashCode(serverDescriptors));
    }

    @Override
    public String toString() {
        return toString2();
    }

    @Override
    public AString toAString(AString sb) {
        // Builds text of the form
        // ClientApiSafeSendServerDescriptorsArguments(serverDescriptors:…), with the array
        // rendered by AString.add.
        sb.add("ClientApiSafeSendServerDescriptorsArguments(");
        sb.add("serverDescriptors:");
        sb.add(serverDescriptors);
        sb.add(')');
        return sb;
    }
}
