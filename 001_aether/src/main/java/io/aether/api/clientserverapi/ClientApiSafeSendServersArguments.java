/*
 * Carries an array of ServerDescriptorWithGeo entries as the arguments of one message. META_BODY
 * writes a count and then each entry through ServerDescriptorWithGeo.META, and reads them back in
 * that order. META wraps it and turns unexpected failures into SecurityConnectionDropException.
 * Equality and hashing follow the array contents.
 */
package io.aether.api.clientserverapi;

import io.aether.api.common.ServerDescriptorWithGeo;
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

public class ClientApiSafeSendServersArguments implements ToString {
    /**
     * Non-null after construction, and possibly empty. The array is kept by reference, so outside
     * changes to it show through getServers, equals and hashCode.
     */
    protected final ServerDescriptorWithGeo[] servers;

    /**
     * Null is refused here, so the serializer can read servers.length without a guard.
     */
    public ClientApiSafeSendServersArguments(ServerDescriptorWithGeo servers[]) {
        if(servers == null)
            throw new NullPointerException("Field 'servers' cannot be null.");

        this.servers = servers;
    }

    public ServerDescriptorWithGeo[] getServers() {
        return servers;
    }

    public boolean serversContains(ServerDescriptorWithGeo el) {
        // True when any entry equals el under that entry's equals. The scan is linear in the array
        // length.
        return Arrays.asList(servers).contains(el);
    }

    public static final FastMetaType<ClientApiSafeSendServersArguments> META_BODY = new FastMetaType<ClientApiSafeSendServersArguments>() {
        @Override
        public void serialize(MetaContext context, ClientApiSafeSendServersArguments obj, DataOut out) {
            // The reader relies on this count to know how many entries to parse. For three servers
            // it writes 3 and then three encoded entries.
            SerializerPackNumber.INSTANCE.put(out, obj.servers.length);
            for (ServerDescriptorWithGeo out_e : obj.servers)
                ServerDescriptorWithGeo.META.serialize(context, out_e, out);
        }

        @Override
        public ClientApiSafeSendServersArguments deserialize(MetaContext context, DataIn in) {
            try {
                // A non-positive count produces an empty array. A truncated or bad entry throws
                // inside the loop and is converted below.
                int arraySize = DeserializerPackNumber.INSTANCE.put(in).intValue();
                List<ServerDescriptorWithGeo> in_list = new ArrayList<>();
                for (int i = 0; i < arraySize; i++)
                    in_list.add(ServerDescriptorWithGeo.META.deserialize(context, in));
                ServerDescriptorWithGeo[] in_servers = in_list.toArray(new ServerDescriptorWithGeo[0]);
                return new ClientApiSafeSendServersArguments(in_servers);
            } catch (Exception e) {
                // Any exception is reported as a connection drop with the prefix "Body error: ".
                throw new SecurityConnectionDropException("Body error: " + e.getMessage());
            }
        }
    };

    public static final FastMetaType<ClientApiSafeSendServersArguments> META = new FastMetaType<ClientApiSafeSendServersArguments>() {
        @Override
        public void serialize(MetaContext context, ClientApiSafeSendServersArguments obj, DataOut out) {
            META_BODY.serialize(context, obj, out);
        }

        @Override
        public ClientApiSafeSendServersArguments deserialize(MetaContext context, DataIn in) {
            // Body errors already arrive as SecurityConnectionDropException and pass through
            // unwrapped. Anything else is labelled "Hierarchy error".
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
        // Subclasses pass this check too, and null fails it without the explicit test.
        if (o == null || !(o instanceof ClientApiSafeSendServersArguments)) return false;
        ClientApiSafeSendServersArguments that = (ClientApiSafeSendServersArguments) o;
        return Arrays.equals(servers, that.servers);
    }

    @Override
    public int hashCode() {
        // Equals 31 + Arrays.hashCode(servers), so instances with equal arrays hash the same. Two
        // empty instances both give 32.
        return Objects.hash(Arrays.hashCode(servers));
    }

    @Override
    public String toString() {
        return toString2();
    }

    @Override
    public AString toAString(AString sb) {
        // Produces ClientApiSafeSendServersArguments(servers:…).
        sb.add("ClientApiSafeSendServersArguments(");
        sb.add("servers:");
        sb.add(servers);
        sb.add(')');
        return sb;
    }
}
