/*
 * Packs a UUID with an array of ClientConnectionInfo records for transfer and unpacks it again.
 * Callers use META, which forwards to META_BODY; that codec writes the uid, then a packed record
 * count, then each record via ClientConnectionInfo.META, and reads them back in the same order.
 * Read exceptions are reported as SecurityConnectionDropException, and the value's equality rests
 * on the uid and the array contents.
 */
package io.aether.api.clientserverapi;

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

public class ClientApiSafeSendClientConnectionsArguments implements ToString {
    /**
     * Field order on the wire is uid, count, records; changing it on one side alone breaks every
     * reader.
     */
    public static final FastMetaType<ClientApiSafeSendClientConnectionsArguments> META_BODY = new FastMetaType<ClientApiSafeSendClientConnectionsArguments>() {
        @Override
        public void serialize(MetaContext context, ClientApiSafeSendClientConnectionsArguments obj, DataOut out) {
            FastMeta.META_UUID.serialize(context, obj.uid, out);
            // With four connections the stream carries the uid, the number 4 and four encoded
            // records.
            SerializerPackNumber.INSTANCE.put(out, obj.connections.length);
            for (ClientConnectionInfo element : obj.connections) {
                ClientConnectionInfo.META.serialize(context, element, out);
            }
        }

        @Override
        public ClientApiSafeSendClientConnectionsArguments deserialize(MetaContext context, DataIn in) {
            try {
                UUID uid = FastMeta.META_UUID.deserialize(context, in);
                int arraySize = DeserializerPackNumber.INSTANCE.put(in).intValue();
                // Negative sizes stop decoding before the loop; zero gives an empty array rather
                // than null.
                if (arraySize < 0) {
                    throw new IllegalArgumentException("Negative array size: " + arraySize);
                }
                List<ClientConnectionInfo> connectionsList = new ArrayList<>();
                for (int i = 0; i < arraySize; i++) {
                    connectionsList.add(ClientConnectionInfo.META.deserialize(context, in));
                }
                ClientConnectionInfo[] connections = connectionsList.toArray(new ClientConnectionInfo[0]);
                return new ClientApiSafeSendClientConnectionsArguments(uid, connections);
            } catch (Exception e) {
                throw (new SecurityConnectionDropException("Body error: " + e.getMessage()));
            }
        }

    };
    /**
     * Adds no framing, so data written by META and by META_BODY is byte-identical.
     */
    public static final FastMetaType<ClientApiSafeSendClientConnectionsArguments> META = new FastMetaType<ClientApiSafeSendClientConnectionsArguments>() {
        @Override
        public void serialize(MetaContext context, ClientApiSafeSendClientConnectionsArguments obj, DataOut out) {
            META_BODY.serialize(context, obj, out);
        }

        @Override
        public ClientApiSafeSendClientConnectionsArguments deserialize(MetaContext context, DataIn in) {
            try {
                return META_BODY.deserialize(context, in);
            } catch (SecurityConnectionDropException se) {
                throw se;
            } catch (Exception e) {
                throw (new SecurityConnectionDropException("Hierarchy error: " + e.getMessage()));
            }
        }

    };

    protected final UUID uid;
    /**
     * Shared with callers: the constructor keeps the array it is handed and the getter returns it,
     * so mutating it changes equals and hashCode.
     */
    protected final ClientConnectionInfo[] connections;

    /**
     * The array must not be null; uid has no check.
     */
    public ClientApiSafeSendClientConnectionsArguments(UUID uid, ClientConnectionInfo[] connections) {
        if (connections == null) {
            throw (new NullPointerException("Field 'connections' cannot be null."));
        }
        this.uid = uid;
        this.connections = connections;
    }

    public UUID getUid() {
        return this.uid;
    }

    public ClientConnectionInfo[] getConnections() {
        return this.connections;
    }

    /**
     * The connections are scanned in order on every call.
     */
    public boolean connectionsContains(ClientConnectionInfo el) {
        return Arrays.asList(this.connections).contains(el);
    }

    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o != null && o instanceof ClientApiSafeSendClientConnectionsArguments) {
            ClientApiSafeSendClientConnectionsArguments that = (ClientApiSafeSendClientConnectionsArguments) o;
            // Both arrays must hold equal records at the same positions, so reordering the
            // connections makes two instances unequal.
            return Objects.equals(this.uid, that.uid) && Arrays.equals(this.connections, that.connections);
        } else {
            return false;
        }
    }

    public int hashCode() {
        return Objects.hash(this.uid, Arrays.hashCode(this.connections));
    }

    public String toString() {
        return toString2();
    }

    /**
     * Appends ClientApiSafeSendClientConnectionsArguments(uid:..., connections:...) to the builder
     * and returns that builder.
     */
    public AString toAString(AString sb) {
        sb.add("ClientApiSafeSendClientConnectionsArguments(");
        sb.add("uid:");
        sb.add(this.uid);
        sb.add(", ");
        sb.add("connections:");
        sb.add(this.connections);
        sb.add(')');
        return sb;
    }
}
