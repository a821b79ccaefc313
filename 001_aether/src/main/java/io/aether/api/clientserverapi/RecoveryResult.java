/*
 * Immutable result carrying an alias UUID, a Cloud and an array of ServerDescriptor entries, with
 * a pair of binary codecs. META_BODY writes the alias, then the Cloud through Cloud.META, then the
 * array length through the pack-number serializer, and then each server through
 * ServerDescriptor.META. deserialize reads them back in the same order. META wraps META_BODY so
 * that any decode failure reaches callers as a SecurityConnectionDropException.
 */
package io.aether.api.clientserverapi;

import io.aether.api.common.Cloud;
import io.aether.api.common.ServerDescriptor;
import io.aether.net.fastMeta.DeserializerPackNumber;
import io.aether.net.fastMeta.FastMeta;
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
import java.util.UUID;

public class RecoveryResult implements ToString {

    public final static FastMetaType<RecoveryResult> META_BODY = new FastMetaType<RecoveryResult>() {
        @Override
        public void serialize(MetaContext context, RecoveryResult obj, DataOut out) {
            // This order is the wire format (alias, cloud, server count, servers), and deserialize
            // depends on it.
            FastMeta.META_UUID.serialize(context, obj.alias, out);
            Cloud.META.serialize(context, obj.cloud, out);
            SerializerPackNumber.INSTANCE.put(out, obj.servers.length);
            for (final ServerDescriptor value : obj.servers) {
                ServerDescriptor.META.serialize(context, value, out);
            }
        }

        @Override
        public RecoveryResult deserialize(MetaContext context, DataIn in) {
            try {
                final UUID alias = FastMeta.META_UUID.deserialize(context, in);
                final Cloud cloud = Cloud.META.deserialize(context, in);
                // The length comes from the stream, so it is only a claim until that many
                // ServerDescriptor entries actually decode.
                final int arraySize = DeserializerPackNumber.INSTANCE.put(in).intValue();
                // Capacity is capped at 16. A declared length of 500 starts with 16 slots and
                // grows as entries arrive. A negative length throws in the ArrayList constructor
                // and is reported as a "Body error".
                final List<ServerDescriptor> serverList = new ArrayList<>(Math.min(arraySize, 16));
                for (int i = 0; i < arraySize; i++) {
                    serverList.add(ServerDescriptor.META.deserialize(context, in));
                }
                final ServerDescriptor[] servers = serverList.toArray(new ServerDescriptor[0]);
                return new RecoveryResult(alias, cloud, servers);

            } catch (Exception e) {
                // Errors from Cloud.META and ServerDescriptor.META are caught here too, even ones
                // that are already drop exceptions, so their text appears after the "Body error: "
                // prefix.
                throw new SecurityConnectionDropException("Body error: " + e.getMessage());
            }
        }
    };

    public final static FastMetaType<RecoveryResult> META = new FastMetaType<RecoveryResult>() {
        @Override
        public void serialize(MetaContext context, RecoveryResult obj, DataOut out) {
            META_BODY.serialize(context, obj, out);
        }

        @Override
        public RecoveryResult deserialize(MetaContext context, DataIn in) {
            try {
                return META_BODY.deserialize(context, in);

            } catch (SecurityConnectionDropException se) {
                // Passes an already-converted error through unchanged.
                throw se;

            } catch (Exception e) {
                throw new SecurityConnectionDropException("Hierarchy error: " + e.getMessage());
            }
        }
    };

    protected final UUID alias;
    protected final Cloud cloud;
    protected final ServerDescriptor[] servers;

    /**
     * cloud and servers must be non-null, while alias may be null. The servers array is stored as
     * given, so it is shared with the caller.
     */
    public RecoveryResult(UUID alias, Cloud cloud, ServerDescriptor[] servers) {
        if(cloud == null) {
            throw new NullPointerException("Field 'cloud' cannot be null.");
        }
        if(servers == null) {
            throw new NullPointerException("Field 'servers' cannot be null.");
        }
        this.alias = alias;
        this.cloud = cloud;
        this.servers = servers;
    }

    public UUID getAlias() {
        return this.alias;
    }

    public Cloud getCloud() {
        return this.cloud;
    }

    /**
     * Returns the stored array, not a copy.
     */
    public ServerDescriptor[] getServers() {
        return this.servers;
    }

    /**
     * Membership uses ServerDescriptor equality through a list view of the array on every call.
     */
    public boolean serversContains(ServerDescriptor el) {
        return Arrays.asList(this.servers).contains(el);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || !(o instanceof RecoveryResult)) return false;

        RecoveryResult that = (RecoveryResult) o;
        // Server arrays are compared element by element and in order, alongside the alias and the
        // cloud.
        return Objects.equals(this.alias, that.alias)
            && Objects.equals(this.cloud, that.cloud)
            && Arrays.equals(this.servers, that.servers);
    }

    @Override
    public int hashCode() {
        // Arrays.hashCode matches the element-wise comparison of servers in equals.
        return Objects.hash(alias, cloud, Arrays.hashCode(servers));
    }

    @Override
    public String toString() {
        return toString2();
    }

    @Override
    public AString toAString(AString sb) {
        sb.add(RecoveryResult.class.getSimpleName()).add('(');
        sb.add("alias").add(':').add(this.alias).add(", ");
        sb.add("cloud").add(':').add(this.cloud).add(", ");
        sb.add("servers").add(':').add(this.servers);
        return sb.add(')');
    }
}
