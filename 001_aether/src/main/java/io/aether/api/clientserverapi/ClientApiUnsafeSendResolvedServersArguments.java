/*
 * Holds an array of ServerDescriptor values and converts it to and from bytes. META_BODY writes a
 * packed element count and then each descriptor through ServerDescriptor.META, and it reads them
 * back in the same order. META passes work to META_BODY and turns any other failure into a
 * SecurityConnectionDropException. The constructor rejects a null array, and equals and hashCode
 * compare the array by its contents.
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

import java.util.Arrays;

import java.util.ArrayList;
import java.util.Objects;

public class ClientApiUnsafeSendResolvedServersArguments implements ToString {
    public static final FastMetaType<ClientApiUnsafeSendResolvedServersArguments> META_BODY=new FastMetaType<>() {
        @Override
        public void serialize(MetaContext metaContext, ClientApiUnsafeSendResolvedServersArguments obj, DataOut out) {
            // The count is written first so the reader knows how many descriptors follow. An empty
            // array writes only the count 0 and no elements.
            SerializerPackNumber.INSTANCE.put(out, obj.servers.length);
            for(var el : obj.servers) {
                ServerDescriptor.META.serialize(metaContext,el,out);
            }
        }

        @Override
        public ClientApiUnsafeSendResolvedServersArguments deserialize(MetaContext metaContext, DataIn in) {
            try {
                // The decoded number is narrowed with intValue(), and the next check rejects a
                // negative result before any element is read.
                int array_size = DeserializerPackNumber.INSTANCE.put(in).intValue();
                if (array_size < 0) {
                    throw new IllegalArgumentException("Negative array size: " + array_size);
                }
                // Elements go into a list and become an array only after all are read, so a
                // failure part way through returns no partial object.
                var serversList = new ArrayList<ServerDescriptor>();
                for (int i = 0; i < array_size; ++i) {
                    serversList.add(ServerDescriptor.META.deserialize(metaContext,in));
                }
                var servers = serversList.toArray(new ServerDescriptor[0]);
                return new ClientApiUnsafeSendResolvedServersArguments(servers);
            } catch (Exception e) {
                throw new SecurityConnectionDropException("Body error: " + e.getMessage());
            }
        }
    };
    public static final FastMetaType<ClientApiUnsafeSendResolvedServersArguments> META=new FastMetaType<>() {
        @Override
        public void serialize(MetaContext metaContext, ClientApiUnsafeSendResolvedServersArguments obj, DataOut out) {
            ClientApiUnsafeSendResolvedServersArguments.META_BODY.serialize(metaContext, obj, out);
        }

        @Override
        public ClientApiUnsafeSendResolvedServersArguments deserialize(MetaContext metaContext, DataIn in) {
            try {
                return ClientApiUnsafeSendResolvedServersArguments.META_BODY.deserialize(metaContext, in);
            } catch (SecurityConnectionDropException se) {
                throw se;
            } catch (Exception e) {
                throw new SecurityConnectionDropException("Hierarchy error: " + e.getMessage());
            }
        }
    };
    protected final ServerDescriptor[] servers;

    public ClientApiUnsafeSendResolvedServersArguments(ServerDescriptor[] servers) {
        if(servers==null) {
            throw new NullPointerException("Field 'servers' cannot be null.");
        }
        this.servers=servers;
    }

    public ServerDescriptor[] getServers() {
        return this.servers;
    }

    public boolean serversContains(ServerDescriptor el) {
        // Scans the array in order using ServerDescriptor.equals, so the cost grows with the array
        // length.
        return Arrays.asList(this.servers).contains(el);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || !(o instanceof ClientApiUnsafeSendResolvedServersArguments)) return false;
        ClientApiUnsafeSendResolvedServersArguments that = (ClientApiUnsafeSendResolvedServersArguments) o;
        // Arrays.equals compares element by element. Two instances holding separate arrays with
        // equal descriptors in the same order are therefore equal.
        return java.util.Arrays.equals(servers, that.servers);
    }

    @Override
    public int hashCode() {
        // The content-based array hash is used, so it stays consistent with the content comparison
        // in equals.
        return Objects.hash(java.util.Arrays.hashCode(servers));
    }

    @Override
    public String toString() {
        return this.toString2();
    }

    @Override
    public AString toAString(AString sb) {
        sb.add("ClientApiUnsafeSendResolvedServersArguments(");
        sb.add("servers:");
        sb.add(servers);sb.add(')');
        return sb;
    }
}
