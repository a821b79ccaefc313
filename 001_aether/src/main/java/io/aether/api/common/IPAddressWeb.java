/*
 * Carries a host name as raw bytes and defines its binary form: a packed length number followed by
 * that many bytes. META_BODY reads and writes only that body. META wraps it so that any failure
 * surfaces as a SecurityConnectionDropException. getAetherTypeId reports 3 for this class.
 * Equality and hashing combine the IPAddress result with the byte contents.
 */
package io.aether.api.common;

import io.aether.net.fastMeta.DeserializerPackNumber;
import io.aether.net.fastMeta.FastMetaHierarchyType;
import io.aether.net.fastMeta.FastMetaType;
import io.aether.net.fastMeta.MetaContext;
import io.aether.net.fastMeta.SecurityConnectionDropException;
import io.aether.net.fastMeta.SerializerPackNumber;
import io.aether.utils.AString;
import io.aether.utils.ToString;
import io.aether.utils.dataio.DataIn;
import io.aether.utils.dataio.DataOut;

import it.unimi.dsi.fastutil.bytes.ByteArrayList;

import java.util.Arrays;
import java.util.Objects;

public class IPAddressWeb extends IPAddress implements ToString, FastMetaHierarchyType {
    // Hierarchy
    
    @Override public int getAetherTypeId() { return 3; }

    // META bodies and META
    
    // RFC 1035: a domain name is at most 255 octets long
    private static final int MAX_DATA_LENGTH = 255;

    public static final FastMetaType<IPAddressWeb> META_BODY = new FastMetaType<>() {
        @Override public void serialize(MetaContext serializeContext, IPAddressWeb obj, DataOut out) {
            // The count goes first so the reader knows how many bytes to take; an 11-byte name
            // writes the packed number 11 and then the 11 bytes.
            SerializerPackNumber.INSTANCE.put(out, obj.data.length);
            out.write(obj.data);
        }

        @Override public IPAddressWeb deserialize(MetaContext serializeContext, DataIn in) {
            try {
                long rawSize = DeserializerPackNumber.INSTANCE.put(in).longValue();
                // The count is bounded before the array is allocated, so a corrupt count cannot
                // cause a large allocation. Counts 0 through 255 pass and 256 throws.
                if(rawSize < 0 || rawSize > MAX_DATA_LENGTH) throw new IllegalStateException("Bad array size " + rawSize + " for field 'data'");
                int arraySize = (int) rawSize;
                byte[] data = new byte[arraySize];
                in.read(data);

                return new IPAddressWeb(data);
            } catch(Exception e) { throw new SecurityConnectionDropException("Body error: " + e.getMessage()); }
        }
    };

    public static final FastMetaType<IPAddressWeb> META = new FastMetaType<>() {
        @Override public void serialize(MetaContext serializeContext, IPAddressWeb obj, DataOut out) { META_BODY.serialize(serializeContext, obj, out); }
        @Override public IPAddressWeb deserialize(MetaContext serializeContext, DataIn in) {
            // A SecurityConnectionDropException from the body is passed on unchanged, so it keeps
            // its "Body error" message instead of being wrapped a second time.
            try { return META_BODY.deserialize(serializeContext, in); }
            catch(SecurityConnectionDropException se) { throw se; }
            catch(Exception e) { throw new SecurityConnectionDropException("Hierarchy error: " + e.getMessage()); }
        }
    };

    // Fields

    protected final byte[] data;

    // Constructor

    public IPAddressWeb(byte[] data) {
        // Rejecting null lets getData, equals and toAString rely on a non-null array. The array is
        // stored as given, so later changes made by the caller show through.
        if(data == null) throw new NullPointerException("Field 'data' cannot be null.");

        this.data = data;
    }

    // Overriding methods and getters

    @Override public byte[] getData() { return data; }

    /**
     * Scans the bytes in order through a list view that wraps the array.
     */
    public boolean dataContains(byte el) { return ByteArrayList.wrap(data).contains(el); }

    @Override public boolean equals(Object o) {
        if (this == o) return true;
        if(o == null || !(o instanceof IPAddressWeb)) return false;
        // IPAddress.equals is checked first, and the bytes are then compared by content.
        if(!super.equals(o)) return false;

        IPAddressWeb that = (IPAddressWeb) o;
        return Arrays.equals(data, that.data);
    }

    @Override public int hashCode() {
        // Hashes the array contents rather than its identity, which keeps the hash consistent with
        // equals.
        return Objects.hash(super.hashCode(), Arrays.hashCode(data));
    }

    // Utilities

    @Override public String toString() { return toString2(); }

    @Override public AString toAString(AString sb) {
        sb.add("IPAddressWeb(");
        sb.add("data:"); sb.add(data);
        sb.add(')');
        return sb;
    }
}
