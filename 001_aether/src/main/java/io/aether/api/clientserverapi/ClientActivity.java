/*
 * Represents one client activity record together with its binary codec. META_BODY writes a
 * one-byte presence mask first, then the timestamp, the activity type, the client UUID and the
 * details string. It writes serverId last, and only when serverId is present. Deserialize reads
 * the same sequence and uses the mask to decide whether a trailing short follows. META wraps
 * META_BODY, passing drop exceptions through and converting other failures into a
 * SecurityConnectionDropException. The constructor rejects a null type, and serverId is the only
 * field marked nullable.
 */
package io.aether.api.clientserverapi;

import io.aether.net.fastMeta.FastMeta;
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
import java.util.Objects;

public class ClientActivity implements ToString {
    public static final FastMetaType<ClientActivity> META_BODY = new FastMetaType<ClientActivity>() {
        @Override
        public void serialize(MetaContext context, ClientActivity obj, DataOut out) {
            // A set 0x1 bit means serverId is absent. A null serverId gives mask 0x01 and no
            // trailing short, while serverId 7 gives mask 0x00 and the short 7 at the end.
            byte mask = 0;
            if (obj.serverId == null) mask |= 0x1;
            out.writeByte(mask);
            out.writeLong(obj.timestamp);
            // The type goes through ClientActivityType.META, which writes its ordinal as one byte.
            ClientActivityType.META.serialize(context, obj.type, out);
            FastMeta.META_UUID.serialize(context, obj.clientUid, out);
            // details must be non-null here, because getBytes on null throws a
            // NullPointerException. The string is sent as a packed length followed by its UTF-8
            // bytes.
            byte[] stringData = obj.details.getBytes(StandardCharsets.UTF_8);
            SerializerPackNumber.INSTANCE.put(out, stringData.length);
            out.write(stringData);
            if (obj.serverId != null) out.writeShort(obj.serverId);
        }

        @Override
        public ClientActivity deserialize(MetaContext context, DataIn in) {
            try {
                final byte mask = in.readByte();
                final long timestamp =in.readLong();
                final ClientActivityType type = ClientActivityType.META.deserialize(context, in);
                final java.util.UUID clientUid = FastMeta.META_UUID.deserialize(context, in);
                // The string is read with META_STRING, so the length-plus-UTF-8 layout written in
                // serialize has to stay compatible with what that reader expects.
                final String details = FastMeta.META_STRING.deserialize(context, in);
                final Short serverId;
                // A short follows only when the 0x1 bit is clear, and the other mask bits are
                // ignored.
                if ((mask & 0x1) == 0) {
                    serverId =in.readShort();
                } else {
                    serverId = null;
                }
                return new ClientActivity(timestamp, type, clientUid, details, serverId);
            } catch (Exception e) {
                throw new SecurityConnectionDropException("Body error: " + e.getMessage());
            }
        }
    };
    public static final FastMetaType<ClientActivity> META = new FastMetaType<ClientActivity>() {
        @Override
        public void serialize(MetaContext context, ClientActivity obj, DataOut out) {
            META_BODY.serialize(context, obj, out);
        }

        @Override
        public ClientActivity deserialize(MetaContext context, DataIn in) {
            try {
                return META_BODY.deserialize(context, in);
            } catch (SecurityConnectionDropException se) {
                throw se;
            } catch (Exception e) {
                throw new SecurityConnectionDropException("Hierarchy error: " + e.getMessage());
            }
        }
    };
    protected final long timestamp;
    protected final ClientActivityType type;
    protected final java.util.UUID clientUid;
    protected final String details;
    @MNullable
    protected final Short serverId;

    public ClientActivity(long timestamp, ClientActivityType type, java.util.UUID clientUid, String details, Short serverId) {
        // type is the only argument checked here; clientUid and details are stored without a null
        // check.
        if (type == null) {
            throw new NullPointerException("Field 'type' cannot be null.");
        }
        this.timestamp = timestamp;
        this.type = type;
        this.clientUid = clientUid;
        this.details = details;
        this.serverId = serverId;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public ClientActivityType getType() {
        return type;
    }

    public java.util.UUID getClientUid() {
        return clientUid;
    }

    public String getDetails() {
        return details;
    }

    public Short getServerId() {
        return serverId;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // The instanceof test lets subclass instances compare equal. serverId is compared with
        // Objects.equals, so two null values match.
        if (o == null || !(o instanceof ClientActivity)) return false;
        ClientActivity that = (ClientActivity) o;
        return Objects.equals(timestamp, that.timestamp) && 
                Objects.equals(type, that.type) && 
                Objects.equals(clientUid, that.clientUid) && 
                Objects.equals(details, that.details) && 
                Objects.equals(serverId, that.serverId);
    }

    @Override
    public int hashCode() {
        return Objects.hash(timestamp, type, clientUid, details, serverId);
    }

    @Override
    public String toString() {
        return toString2();
    }

    @Override
    public AString toAString(final AString sb) {
        sb.add("ClientActivity(");
            sb.add("timestamp:"); sb.add(timestamp);
        sb.add(", ");
            sb.add("type:"); sb.add(type);
        sb.add(", ");
            sb.add("clientUid:"); sb.add(clientUid);
        sb.add(", ");
            sb.add("details:"); sb.add(details);
        sb.add(", ");
            sb.add("serverId:"); sb.add(serverId);
        sb.add(')');
        return sb;
    }
}
