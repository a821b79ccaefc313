/*
 * Describes a sync request as two arrays, int sids and long seqNos, and gives them a wire format.
 * Each array is written as a packed-number count followed by its elements via writeInt or
 * writeLong, sids first, and reading mirrors this through readInts and readLongs. The two counts
 * are encoded independently, and nothing here requires the arrays to have the same length. Read
 * failures surface as SecurityConnectionDropException, tagged "Body error" in META_BODY, while
 * META passes those through and tags any other exception "Hierarchy error".
 */
package io.aether.api.syncmapapi;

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
import java.util.Objects;

public class SyncRequest implements ToString {
    public static final FastMetaType<SyncRequest> META_BODY = new FastMetaType<SyncRequest>() {
        @Override
        public void serialize(MetaContext serializeContext, SyncRequest obj, DataOut out) {
            SerializerPackNumber.INSTANCE.put(out, obj.sids.length);
            for (int sid : obj.sids) { out.writeInt(sid); }
            
            SerializerPackNumber.INSTANCE.put(out, obj.seqNos.length);
            for (long seqNo : obj.seqNos) { out.writeLong(seqNo); }
        }
        @Override
        public SyncRequest deserialize(MetaContext serializeContext, DataIn in) {
            try {
                // Counts come from the stream unchecked except for sign, so the read helpers grow
                // their arrays as elements arrive rather than sizing them from the count at once.
                int sidsSize = DeserializerPackNumber.INSTANCE.put(in).intValue();
                int[] sids = readInts(in, sidsSize);
                
                int seqNosSize = DeserializerPackNumber.INSTANCE.put(in).intValue();
                long[] seqNos = readLongs(in, seqNosSize);
                return new SyncRequest(sids, seqNos);
            } catch (Exception e) {throw new SecurityConnectionDropException("Body error: " + e.getMessage());}
        }
    };
    public static final FastMetaType<SyncRequest> META = new FastMetaType<SyncRequest>() {
        @Override
        public void serialize(MetaContext serializeContext, SyncRequest obj, DataOut out) {
            META_BODY.serialize(serializeContext, obj, out);
        }
        @Override
        public SyncRequest deserialize(MetaContext serializeContext, DataIn in) {
            try {
                return META_BODY.deserialize(serializeContext, in);
            } catch (SecurityConnectionDropException se) {
                throw se;
            } catch (Exception e) {throw new SecurityConnectionDropException("Hierarchy error: " + e.getMessage());}
        }
    };
    
    private static final int READ_CHUNK = 1024;

    /**
     * Starts with at most READ_CHUNK slots and doubles when full, capped at size, so memory grows
     * only as elements are actually read. For size 3000, the array starts at 1024 slots, grows to
     * 2048 at index 1024, then to min(3000, 4096) = 3000 at index 2048. Since growth never passes
     * size, the returned array holds exactly size elements. Size 0 yields an empty array.
     */
    private static int[] readInts(DataIn in, int size) {
        if (size < 0) { throw new IllegalArgumentException("Negative size: " + size); }
        int[] result = new int[Math.min(size, READ_CHUNK)];
        for (int i = 0; i < size; ++i) {
            if (i == result.length) { result = Arrays.copyOf(result, (int) Math.min(size, 2L * result.length)); }
            result[i] = in.readInt();
        }
        return result;
    }

    /**
     * Uses the same growth scheme as readInts, with long elements; the 2L factor keeps the doubled
     * length from overflowing int before the cap.
     */
    private static long[] readLongs(DataIn in, int size) {
        if (size < 0) { throw new IllegalArgumentException("Negative size: " + size); }
        long[] result = new long[Math.min(size, READ_CHUNK)];
        for (int i = 0; i < size; ++i) {
            if (i == result.length) { result = Arrays.copyOf(result, (int) Math.min(size, 2L * result.length)); }
            result[i] = in.readLong();
        }
        return result;
    }

    protected final int[] sids;
    protected final long[] seqNos;
    
    public SyncRequest(int[] sids, long[] seqNos) {
        if (sids == null) { throw new NullPointerException("Field 'sids' cannot be null."); }
        if (seqNos == null) { throw new NullPointerException("Field 'seqNos' cannot be null."); }
        // Both arrays are kept and returned by the getters without copying, so outside changes to
        // them alter this request's equality and hash.
        this.sids = sids;
        this.seqNos = seqNos;
    }
    
    public int[] getSids() { return sids; }
    /**
     * Linear scan; returns false when sids is empty.
     */
    public boolean sidsContains(int el) {
        for (int sid : this.sids) { if (sid == el) return true; }
        return false;
    }
    
    public long[] getSeqNos() { return seqNos; }
    public boolean seqNosContains(long el) {
        for (long seqNo : this.seqNos) { if (seqNo == el) return true; }
        return false;
    }
    
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || !(o instanceof SyncRequest)) return false;
        SyncRequest that = (SyncRequest) o;
        // Content comparison in which element order matters: {1,2} and {2,1} are not equal.
        return Arrays.equals(this.sids, that.sids) && Arrays.equals(this.seqNos, that.seqNos);
    }
    
    /**
     * Built from content hashes of both arrays, so requests that are equal under equals hash
     * alike.
     */
    @Override
    public int hashCode() { return Objects.hash(Arrays.hashCode(sids), Arrays.hashCode(seqNos)); }
    
    @Override
    public String toString() { return toString2(); }
    @Override
    public AString toAString(AString sb) {
        sb.add("SyncRequest(");
        sb.add("sids:"); sb.add(sids);
        sb.add(", ");
        sb.add("seqNos:"); sb.add(seqNos);
        sb.add(')');
        return sb;
    }
}
