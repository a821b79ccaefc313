/*
 * Records one client connection: a connect time, an optional disconnect time, a server id, an
 * array of key-value context entries and a protocol string. META_BODY writes a leading mask byte
 * and then connectedAt. disconnectedAt is written only when present, followed by serverId, a
 * packed count with the KeyValuePair entries, and finally a packed byte length with the UTF-8
 * bytes of protocol. deserialize reads the mask first to learn whether the optional long is there.
 * It then reads the remaining parts in the same order. META wraps META_BODY so that every failure
 * reaches the caller as a SecurityConnectionDropException.
 */
package io.aether.api.clientserverapi;

import io.aether.net.fastMeta.DeserializerPackNumber;
import io.aether.net.fastMeta.FastMetaType;
import io.aether.net.fastMeta.MNullable;
import io.aether.net.fastMeta.MetaContext;
import io.aether.net.fastMeta.SecurityConnectionDropException;
import io.aether.net.fastMeta.SerializerPackNumber;
import io.aether.utils.AString;
import io.aether.utils.ToString;
import io.aether.utils.dataio.DataIn;
import io.aether.utils.dataio.DataOut;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Objects;

public class ClientConnectionInfo implements ToString {
    public static final FastMetaType<ClientConnectionInfo> META_BODY=new FastMetaType<>() {
        @Override
        public void serialize(MetaContext metaContext, ClientConnectionInfo obj, DataOut out) {
            // bit 0 of the mask is set when disconnectedAt is absent
            byte mask = 0;
            // The mask is written before any field because the reader needs it to know whether a
            // disconnect time follows. With a null disconnectedAt the mask is 1 and no disconnect
            // value is written. With a value the mask is 0 and an extra long follows connectedAt.
            if(obj.disconnectedAt==null) mask |= 1; out.writeByte(mask);
            out.writeLong(obj.connectedAt);
            if(obj.disconnectedAt!=null) out.writeLong(obj.disconnectedAt);
            out.writeShort(obj.serverId);
            // The context count comes first so the reader knows how many KeyValuePair entries to
            // read. An empty array writes only the count 0.
            SerializerPackNumber.INSTANCE.put(out, obj.context.length);
            for(var el : obj.context) {
                KeyValuePair.META.serialize(metaContext,el,out);
            }
            {
                // The length written is the number of UTF-8 bytes, not characters. A
                // three-character string with one two-byte character writes a length of 4.
                var stringData = obj.protocol.getBytes(StandardCharsets.UTF_8);
                SerializerPackNumber.INSTANCE.put(out,stringData.length);
                out.write(stringData);
            }
        }

        @Override
        public ClientConnectionInfo deserialize(MetaContext metaContext, DataIn in) {
            try {
                byte mask = in.readByte();
                long connectedAt = in.readLong();
                Long disconnectedAt;
                // A clear bit 0 means a disconnect time was written. Only bit 0 is tested, so any
                // other bits in the mask have no effect.
                if((mask&1)==0) {
                   disconnectedAt = in.readLong();
                } else {
                   disconnectedAt = null;
                }
                short serverId = in.readShort();
                // The context count is rejected below if it is negative, the same rule applied to
                // the string length further on.
                int context_size = DeserializerPackNumber.INSTANCE.put(in).intValue();
                if (context_size < 0) {
                    throw new IllegalArgumentException("Negative array size: " + context_size);
                }
                var contextList = new ArrayList<KeyValuePair>();
                for (int i = 0; i < context_size; ++i) {
                    contextList.add(KeyValuePair.META.deserialize(metaContext,in));
                }
                // Entries are collected in a list and converted to an array once all of them are
                // read, keeping their wire order.
                var context = contextList.toArray(new KeyValuePair[0]);
                String protocol;
                {
                    int array_size = DeserializerPackNumber.INSTANCE.put(in).intValue();
                    if (array_size < 0) {
                        throw new IllegalArgumentException("Negative array size: " + array_size);
                    }
                    var stringOut = new ByteArrayOutputStream();
                    // The buffer is capped at 8192 bytes, so a large declared length does not
                    // allocate the whole amount up front. The bytes pile up in stringOut as they
                    // are read. For a length of 0 the loop never runs and protocol becomes the
                    // empty string.
                    var chunk = new byte[Math.min(array_size, 8192)];
                    int remaining = array_size;
                    while (remaining > 0) {
                        int n = Math.min(remaining, chunk.length);
                        // For the final, shorter piece a buffer of exactly n bytes is made, so
                        // in.read(chunk) asks only for the bytes that remain. A length of 10000
                        // reads 8192 bytes and then a new 1808-byte buffer.
                        if (n != chunk.length) {
                            chunk = new byte[n];
                        }
                        in.read(chunk);
                        stringOut.write(chunk, 0, n);
                        remaining -= n;
                    }
                    var stringData = stringOut.toByteArray();
                    // The bytes are decoded as UTF-8, the same charset serialize used to encode
                    // them.
                    protocol = new String(stringData, StandardCharsets.UTF_8);
                }
                return new ClientConnectionInfo(connectedAt,disconnectedAt,serverId,context,protocol);
            } catch (Exception e) {
                throw new SecurityConnectionDropException("Body error: " + e.getMessage());
            }
        }
    };
    public static final FastMetaType<ClientConnectionInfo> META=new FastMetaType<>() {
        @Override
        public void serialize(MetaContext metaContext, ClientConnectionInfo obj, DataOut out) {
            ClientConnectionInfo.META_BODY.serialize(metaContext, obj, out);
        }

        @Override
        public ClientConnectionInfo deserialize(MetaContext metaContext, DataIn in) {
            try {
                return ClientConnectionInfo.META_BODY.deserialize(metaContext, in);
            } catch (SecurityConnectionDropException se) {
                throw se;
            } catch (Exception e) {
                throw new SecurityConnectionDropException("Hierarchy error: " + e.getMessage());
            }
        }
    };
    protected final long connectedAt;
    /**
     * disconnectedAt is the only field that may be absent on the wire, and its presence is carried
     * by bit 0 of the mask.
     */
    @MNullable
    protected final Long disconnectedAt;
    protected final short serverId;
    protected final KeyValuePair[] context;
    protected final String protocol;

    /**
     * Only context is null-checked. A null disconnectedAt is accepted and means no disconnect
     * time, which serialize records in the mask.
     */
    public ClientConnectionInfo(long connectedAt, Long disconnectedAt, short serverId, KeyValuePair[] context, String protocol) {
        if(context==null) {
            throw new NullPointerException("Field 'context' cannot be null.");
        }
        this.connectedAt=connectedAt;
        this.disconnectedAt=disconnectedAt;
        this.serverId=serverId;
        this.context=context;
        this.protocol=protocol;
    }

    public long getConnectedAt() {
        return this.connectedAt;
    }

    public Long getDisconnectedAt() {
        return this.disconnectedAt;
    }

    public short getServerId() {
        return this.serverId;
    }

    public KeyValuePair[] getContext() {
        return this.context;
    }

    public boolean contextContains(KeyValuePair el) {
        return Arrays.asList(this.context).contains(el);
    }

    public String getProtocol() {
        return this.protocol;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || !(o instanceof ClientConnectionInfo)) return false;
        ClientConnectionInfo that = (ClientConnectionInfo) o;
        // The primitives are boxed for Objects.equals, which compares their values. Two null
        // disconnectedAt values count as equal, and context is compared element by element.
        return Objects.equals(connectedAt, that.connectedAt) &&
               Objects.equals(disconnectedAt, that.disconnectedAt) &&
               Objects.equals(serverId, that.serverId) &&
               java.util.Arrays.equals(context, that.context) &&
               Objects.equals(protocol, that.protocol);
    }

    @Override
    public int hashCode() {
        // Context enters the hash through Arrays.hashCode. This matches the content comparison in
        // equals, so equal objects get equal hashes.
        return Objects.hash(connectedAt,disconnectedAt,serverId,java.util.Arrays.hashCode(context),protocol);
    }

    @Override
    public String toString() {
        return this.toString2();
    }

    @Override
    public AString toAString(AString sb) {
        sb.add("ClientConnectionInfo(");
        sb.add("connectedAt:");
        sb.add(connectedAt);sb.add(", ");
        sb.add("disconnectedAt:");
        sb.add(disconnectedAt);sb.add(", ");
        sb.add("serverId:");
        sb.add(serverId);sb.add(", ");
        sb.add("context:");
        sb.add(context);sb.add(", ");
        sb.add("protocol:");
        sb.add(protocol);sb.add(')');
        return sb;
    }
}
