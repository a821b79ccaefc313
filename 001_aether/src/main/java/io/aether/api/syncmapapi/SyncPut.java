/*
 * Holds one key/value pair of raw bytes and its wire format. Each array is written as a
 * packed-number length followed by its bytes, key first, then value, and reading mirrors that
 * order through readBytes. META_BODY turns any read failure into a SecurityConnectionDropException
 * tagged "Body error". META passes that through and tags other exceptions "Hierarchy error".
 * Equality and hashing compare array contents, not identities.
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

public class SyncPut implements ToString {
    public static final FastMetaType<SyncPut> META_BODY = new FastMetaType<SyncPut>() {
        @Override
        public void serialize(MetaContext serializeContext, SyncPut obj, DataOut out) {
            SerializerPackNumber.INSTANCE.put(out, obj.key.length);
            out.write(obj.key);
            SerializerPackNumber.INSTANCE.put(out, obj.value.length);
            out.write(obj.value);
        }
        @Override
        public SyncPut deserialize(MetaContext serializeContext, DataIn in) {
            try {
                // The length comes from the stream and is checked only for sign, so readBytes
                // grows its buffer as bytes are read rather than allocating the declared size up
                // front.
                int keySize = DeserializerPackNumber.INSTANCE.put(in).intValue();
                byte[] key = readBytes(in, keySize);
                int valueSize = DeserializerPackNumber.INSTANCE.put(in).intValue();
                byte[] value = readBytes(in, valueSize);
                return new SyncPut(key, value);
            } catch (Exception e) {throw new SecurityConnectionDropException("Body error: " + e.getMessage());}
        }
    };
    public static final FastMetaType<SyncPut> META = new FastMetaType<SyncPut>() {
        @Override
        public void serialize(MetaContext serializeContext, SyncPut obj, DataOut out) {
            META_BODY.serialize(serializeContext, obj, out);
        }
        @Override
        public SyncPut deserialize(MetaContext serializeContext, DataIn in) {
            try {
                return META_BODY.deserialize(serializeContext, in);
            } catch (SecurityConnectionDropException se) {
                throw se;
            } catch (Exception e) {throw new SecurityConnectionDropException("Hierarchy error: " + e.getMessage());}
        }
    };
    
    private static final int READ_CHUNK = 8192;

    /**
     * Reads size bytes in chunks of at most READ_CHUNK and grows the result by doubling, capped at
     * size. For size 20000, the result starts at 8192 and the second chunk forces growth to 16384.
     * The last chunk of 3616 then forces growth to min(20000, 32768) = 20000. A size of 0 returns
     * an empty array without reading the stream.
     */
    private static byte[] readBytes(DataIn in, int size) {
        if (size < 0) { throw new IllegalArgumentException("Negative size: " + size); }
        byte[] result = new byte[Math.min(size, READ_CHUNK)];
        int filled = 0;
        while (filled < size) {
            byte[] chunk = new byte[Math.min(size - filled, READ_CHUNK)];
            in.read(chunk);
            if (filled + chunk.length > result.length) {
                // The long arithmetic keeps the doubling from overflowing int before it is capped
                // at size, and size itself fits in an int.
                result = Arrays.copyOf(result, (int) Math.min(size, Math.max(2L * result.length, (long) filled + chunk.length)));
            }
            System.arraycopy(chunk, 0, result, filled, chunk.length);
            filled += chunk.length;
        }
        return result;
    }

    protected final byte[] key;
    protected final byte[] value;
    
    public SyncPut(byte[] key, byte[] value) {
        if (key == null) { throw new NullPointerException("Field 'key' cannot be null."); }
        if (value == null) { throw new NullPointerException("Field 'value' cannot be null."); }
        // The arrays are stored, and later returned by the getters, without copying, so a caller
        // who changes them changes this object's equals result and hash.
        this.key = key;
        this.value = value;
    }
    
    public byte[] getKey() { return key; }
    /**
     * Linear scan over the key bytes; returns false for an empty key.
     */
    public boolean keyContains(byte el) {
        for (byte b : this.key) { if (b == el) return true; }
        return false;
    }
    
    public byte[] getValue() { return value; }
    public boolean valueContains(byte el) {
        for (byte b : this.value) { if (b == el) return true; }
        return false;
    }
    
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || !(o instanceof SyncPut)) return false;
        SyncPut that = (SyncPut) o;
        return Arrays.equals(this.key, that.key) && Arrays.equals(this.value, that.value);
    }
    
    /**
     * Combines content hashes, so two pairs with equal bytes hash alike, matching equals.
     */
    @Override
    public int hashCode() { return Objects.hash(Arrays.hashCode(key), Arrays.hashCode(value)); }
    
    @Override
    public String toString() { return toString2(); }
    @Override
    public AString toAString(AString sb) {
        sb.add("SyncPut(");
        sb.add("key:"); sb.add(key);
        sb.add(", ");
        sb.add("value:"); sb.add(value);
        sb.add(')');
        return sb;
    }
}
