/*
 * Carries a target UUID, a short backId and a byte payload, and encodes them for the fast-meta
 * protocol. META_BODY writes the UUID through FastMeta.META_UUID, then the short, then the payload
 * length as a pack number, then the raw bytes. deserialize reads the same sequence and checks the
 * declared length against the bytes still available before it allocates. META wraps META_BODY and
 * turns unexpected failures into SecurityConnectionDropException. The payload array must not be
 * null.
 */
package io.aether.api.peerapi;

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

import java.util.Arrays;
import java.util.Objects;
import java.util.UUID;

public class PeerAuthorizedApiToServerArguments implements ToString {
    /**
     * Fast-meta type for PeerAuthorizedApiToServerArguments
     */
    public static final FastMetaType<PeerAuthorizedApiToServerArguments> META_BODY = new FastMetaType<PeerAuthorizedApiToServerArguments>() {
        @Override
        public void serialize(MetaContext serializeContext, PeerAuthorizedApiToServerArguments obj, DataOut out) {
            FastMeta.META_UUID.serialize(serializeContext, obj.forUid, out);
            out.writeShort(obj.backId);
            // The length prefix tells the reader where the payload ends. It must come before the
            // bytes and mirror the read in deserialize.
            SerializerPackNumber.INSTANCE.put(out, obj.data.length);
            out.write(obj.data);
        }

        @Override
        public PeerAuthorizedApiToServerArguments deserialize(MetaContext serializeContext, DataIn in) {
            try {
                UUID forUid = FastMeta.META_UUID.deserialize(serializeContext, in);
                short backId = in.readShort();
                int arraySize = DeserializerPackNumber.INSTANCE.put(in).intValue();
                // Rejects a negative size, or one larger than the bytes left, before anything is
                // allocated. For example, with 10 bytes remaining a declared size of 11 fails.
                // Because this throw is inside the try, the catch below wraps it again, so the
                // final message reads Body error: Array size out of bounds: 11.
                if (arraySize < 0 || arraySize > in.getSizeForRead()) {
                    throw new SecurityConnectionDropException("Array size out of bounds: " + arraySize);
                }
                byte[] data = new byte[arraySize];
                in.read(data);
                return new PeerAuthorizedApiToServerArguments(forUid, backId, data);
            } catch (Exception e) {
                throw new SecurityConnectionDropException("Body error: " + e.getMessage());
            }
        }
    };
    /**
     * Fast-meta type for PeerAuthorizedApiToServerArguments
     */
    public static final FastMetaType<PeerAuthorizedApiToServerArguments> META = new FastMetaType<PeerAuthorizedApiToServerArguments>() {
        @Override
        public void serialize(MetaContext serializeContext, PeerAuthorizedApiToServerArguments obj, DataOut out) {
            META_BODY.serialize(serializeContext, obj, out);
        }

        @Override
        public PeerAuthorizedApiToServerArguments deserialize(MetaContext serializeContext, DataIn in) {
            try {
                return META_BODY.deserialize(serializeContext, in);
            } catch (SecurityConnectionDropException se) {
                throw se;
            } catch (Exception e) {
                throw new SecurityConnectionDropException("Hierarchy error: " + e.getMessage());
            }
        }
    };
    protected final UUID forUid;
    protected final short backId;
    protected final byte[] data;

    public PeerAuthorizedApiToServerArguments(UUID forUid, short backId, byte[] data) {
        // Only data is checked for null; forUid is stored as given.
        if (data == null) throw new NullPointerException("Field 'data' cannot be null.");
        this.forUid = forUid;
        this.backId = backId;
        // The caller's array is kept without copying, and getData returns that same array. Changes
        // made through either reference therefore alter this object's equals and hashCode results.
        this.data = data;
    }

    public UUID getForUid() {
        return forUid;
    }

    public short getBackId() {
        return backId;
    }

    public byte[] getData() {
        return data;
    }

    /**
     * Scans the payload from start to end and returns false for an empty array.
     */
    public boolean dataContains(byte el) {
        for (byte b : data) {
            if (b == el) return true;
        }
        return false;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || !(o instanceof PeerAuthorizedApiToServerArguments)) return false;
        final PeerAuthorizedApiToServerArguments that = (PeerAuthorizedApiToServerArguments) o;
        // The payload is compared by content through Arrays.equals, so two instances holding
        // distinct but identical arrays are equal. hashCode uses Arrays.hashCode to stay
        // consistent with this.
        return Objects.equals(forUid, that.forUid) && Objects.equals(backId, that.backId) && Arrays.equals(data, that.data);
    }

    @Override
    public int hashCode() {
        return Objects.hash(forUid, backId, Arrays.hashCode(data));
    }

    @Override
    public String toString() {
        return toString2();
    }

    @Override
    public AString toAString(AString sb) {
        sb.add("PeerAuthorizedApiToServerArguments(");
        sb.add("forUid:");
        sb.add(forUid);
        sb.add(", ");
        sb.add("backId:");
        sb.add(backId);
        sb.add(", ");
        sb.add("data:");
        sb.add(data);
        sb.add(')');
        return sb;
    }
}
