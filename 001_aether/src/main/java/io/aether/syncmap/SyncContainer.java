package io.aether.syncmap;

import io.aether.net.fastMeta.FastMetaType;
import io.aether.net.fastMeta.MetaContext;
import io.aether.utils.dataio.DataIn;
import io.aether.utils.dataio.DataOut;

import java.util.Objects;

/**
 * Container for synchronized data with version tracking.
 *
 * <p>Wraps user data with metadata for distributed synchronization:
 * <ul>
 *   <li><b>data</b> - User's operation data</li>
 *   <li><b>ownerSid</b> - Server that owns this data</li>
 *   <li><b>seqNo</b> - Sequence number for versioning</li>
 *   <li><b>deleted</b> - Tombstone flag (true if deleted)</li>
 * </ul>
 *
 * @param <V> type of the actual data
 */
public class SyncContainer<V> {

    /**
     * User data, serialized via the FastMetaType passed to serialize/deserialize.
     */
    private final V data;

    /**
     * Server ID that owns this container.
     */
    private final int ownerSid;

    /**
     * Sequence number for versioning.
     */
    private final long seqNo;

    /**
     * Tombstone flag marking whether this entry is deleted.
     */
    private final boolean deleted;

    /**
     * Create a new SyncContainer.
     *
     * @param data user's operation data
     * @param ownerSid server that owns this entry
     * @param seqNo version number
     * @param deleted tombstone flag
     */
    public SyncContainer(V data, int ownerSid, long seqNo, boolean deleted) {
        // No argument checks are made: data may be null, and ownerSid and seqNo accept any value.
        this.data = data;
        this.ownerSid = ownerSid;
        this.seqNo = seqNo;
        this.deleted = deleted;
    }

    /**
     * Get the actual operation data.
     *
     * @return user's operation data
     */
    public V getData() {
        return data;
    }

    /**
     * Get the owner server ID.
     *
     * @return server ID that owns this entry
     */
    public int getOwnerSid() {
        return ownerSid;
    }

    /**
     * Get the sequence number.
     *
     * @return version number
     */
    public long getSeqNo() {
        return seqNo;
    }

    /**
     * Check if this entry is deleted (tombstone).
     *
     * @return true if deleted, false otherwise
     */
    public boolean isDeleted() {
        return deleted;
    }

    /**
     * Create a new SyncContainer with updated data (immutable).
     *
     * @param newData new operation data
     * @return new SyncContainer with same metadata but new data
     */
    public SyncContainer<V> withData(V newData) {
        // Each with* method builds a new instance and leaves this one unchanged, so references
        // held elsewhere still see the old state.
        return new SyncContainer<>(newData, ownerSid, seqNo, deleted);
    }

    /**
     * Create a new SyncContainer with updated seqNo (immutable).
     *
     * @param newSeqNo new sequence number
     * @return new SyncContainer with same data but new seqNo
     */
    public SyncContainer<V> withSeqNo(long newSeqNo) {
        return new SyncContainer<>(data, ownerSid, newSeqNo, deleted);
    }

    /**
     * Create a new SyncContainer with different owner (immutable).
     *
     * @param newOwnerSid new owner server ID
     * @return new SyncContainer with same data but new owner
     */
    public SyncContainer<V> withOwnerSid(int newOwnerSid) {
        return new SyncContainer<>(data, newOwnerSid, seqNo, deleted);
    }

    /**
     * Create a new SyncContainer with an updated deleted flag (immutable).
     *
     * @param newDeleted new deleted flag
     * @return new SyncContainer with same metadata but the given deleted flag
     */
    public SyncContainer<V> withDeleted(boolean newDeleted) {
        // Data is kept, so a tombstone made this way still carries its last value.
        return new SyncContainer<>(data, ownerSid, seqNo, newDeleted);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // The type argument is erased, so containers with equal fields but different declared V
        // still compare equal.
        if (!(o instanceof SyncContainer)) return false;
        SyncContainer<?> that = (SyncContainer<?>) o;
        // All four fields count, including deleted, so a tombstone never equals a live entry with
        // the same data and seqNo.
        return ownerSid == that.ownerSid &&
                seqNo == that.seqNo &&
                deleted == that.deleted &&
                Objects.equals(data, that.data);
    }

    @Override
    public int hashCode() {
        // Hashes the same four fields that equals compares, so equal containers hash alike. Null
        // data is accepted.
        return Objects.hash(data, ownerSid, seqNo, deleted);
    }

    @Override
    public String toString() {
        return "SyncContainer{" +
                "data=" + data +
                ", ownerSid=" + ownerSid +
                ", seqNo=" + seqNo +
                ", deleted=" + deleted +
                '}';
    }

    // ==================== Serialization Interface ====================

    /**
     * Serialize SyncContainer to DataOut.
     * Serializes metadata (ownerSid, seqNo, deleted) first, then data using FastMetaType.
     *
     * <p><b>Format:</b></p>
     * <pre>
     * [int: ownerSid]
     * [long: seqNo]
     * [boolean: deleted]
     * [V data via FastMetaType.serialize()]
     * </pre>
     *
     * @param container SyncContainer to serialize
     * @param dataMeta FastMetaType for data serialization
     * @param out output stream
     * @param <V> user data type
     */
    public static <V> void serialize(SyncContainer<V> container, FastMetaType<V> dataMeta, DataOut out) {
        // Nothing in this header identifies V, so the reader must pass a dataMeta matching the one
        // used here.
        out.writeInt(container.ownerSid);
        out.writeLong(container.seqNo);
        out.writeBoolean(container.deleted);
        // Data goes last and uses MetaContext.STUB, the same context deserialize passes back to
        // dataMeta.
        dataMeta.serialize(MetaContext.STUB, container.data, out);
    }

    /**
     * Deserialize SyncContainer from DataIn.
     * Deserializes metadata (ownerSid, seqNo, deleted) then data using FastMetaType.
     *
     * <p>Mirrors serialize().</p>
     *
     * @param dataMeta FastMetaType for data deserialization
     * @param in input stream
     * @param <V> user data type
     * @return reconstructed SyncContainer
     */
    public static <V> SyncContainer<V> deserialize(FastMetaType<V> dataMeta, DataIn in) {
        // Reads must follow the exact order that serialize writes: ownerSid, seqNo, deleted, then
        // data. Reordering either side shifts every later field.
        int ownerSid = in.readInt();
        long seqNo = in.readLong();
        boolean deleted = in.readBoolean();
        V data = dataMeta.deserialize(MetaContext.STUB, in);
        return new SyncContainer<>(data, ownerSid, seqNo, deleted);
    }
}
