/*
 * Holds a list of short server ids and turns it into bytes and back. META_BODY writes the id count
 * through SerializerPackNumber, then each id as a short, and reads them back in the same order.
 * META wraps META_BODY so that any failure while reading reaches the caller as a
 * SecurityConnectionDropException. Equality and hashing go by the array contents, not by which
 * array instance is held.
 */
package io.aether.api.clientserverapi;

import io.aether.net.fastMeta.DeserializerPackNumber;
import io.aether.net.fastMeta.FastMetaType;
import io.aether.net.fastMeta.MetaContext;
import io.aether.net.fastMeta.SerializerPackNumber;
import io.aether.utils.AString;
import io.aether.utils.ToString;
import io.aether.utils.dataio.DataIn;
import io.aether.utils.dataio.DataOut;

import it.unimi.dsi.fastutil.shorts.ShortArrayList;

import java.util.Arrays;
import java.util.Objects;

public class ServerApiByUidAddServersToCloudArguments implements ToString {

    public static final FastMetaType<ServerApiByUidAddServersToCloudArguments> META_BODY = new FastMetaType<>() {

        @Override
        public void serialize(MetaContext serializeContext, ServerApiByUidAddServersToCloudArguments obj, DataOut out) {
            // The count goes first so the reader knows how many shorts follow. For sids {3, 7}
            // this writes the count 2, then 3, then 7.
            SerializerPackNumber.INSTANCE.put(out, obj.sids.length);
            for (short sid : obj.sids) {
                out.writeShort(sid);
            }
        }

        @Override
        public ServerApiByUidAddServersToCloudArguments deserialize(MetaContext serializeContext, DataIn in) {
            try {
                int arraySize = DeserializerPackNumber.INSTANCE.put(in).intValue();
                // A negative count is thrown here and caught just below. For a count of -5 it
                // surfaces as a SecurityConnectionDropException with the message "Body error:
                // Negative array size: -5".
                if (arraySize < 0) {
                    throw new IllegalArgumentException("Negative array size: " + arraySize);
                }
                ShortArrayList sidList = new ShortArrayList();
                for (int i = 0; i < arraySize; i++) {
                    sidList.add(in.readShort());
                }
                // A count of zero yields a zero-length array, which the constructor accepts.
                short[] sids = sidList.toShortArray();
                return new ServerApiByUidAddServersToCloudArguments(sids);
            } catch (Exception e) {
                // Every exception raised while reading is converted to this type, with the
                // original message after the "Body error: " prefix.
                throw new io.aether.net.fastMeta.SecurityConnectionDropException("Body error: " + e.getMessage());
            }
        }
    };
    public static final FastMetaType<ServerApiByUidAddServersToCloudArguments> META = new FastMetaType<>() {

        @Override
        public void serialize(MetaContext serializeContext, ServerApiByUidAddServersToCloudArguments obj, DataOut out) {
            META_BODY.serialize(serializeContext, obj, out);
        }

        @Override
        public ServerApiByUidAddServersToCloudArguments deserialize(MetaContext serializeContext, DataIn in) {
            try {
                return META_BODY.deserialize(serializeContext, in);
            } catch (io.aether.net.fastMeta.SecurityConnectionDropException se) {
                throw se;
            } catch (Exception e) {
                throw new io.aether.net.fastMeta.SecurityConnectionDropException("Hierarchy error: " + e.getMessage());
            }
        }
    };




    protected final short[] sids; // This field is mandatory and cannot be null

    // ----- Constructor -----

    /**
    * @param sids This field is mandatory and cannot be null
    */
    public ServerApiByUidAddServersToCloudArguments(short[] sids) {
        if (sids == null) {
            throw new NullPointerException("Field 'sids' cannot be null.");
        }
        // The array is stored as given, not copied. Any later change the caller makes to it shows
        // through getSids, equals and hashCode.
        this.sids = sids;
    }
    public short[] getSids() { return sids; }
    /**
     * Scans the ids one by one and returns false for an empty array.
     */
    public boolean sidsContains(short el) {
        for (short s : sids) {
            if (s == el) return true;
        }
        return false;
    }


    // ----- Standard methods -----

    @Override public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || !(o instanceof ServerApiByUidAddServersToCloudArguments)) return false;

        ServerApiByUidAddServersToCloudArguments that = (ServerApiByUidAddServersToCloudArguments) o;
        // Arrays.equals compares element by element, so two instances built from different arrays
        // holding the same ids are equal.
        return Arrays.equals(sids, that.sids);
    }

    @Override public int hashCode() {
        return Objects.hash(
            Arrays.hashCode(sids)
        );
    }

    @Override public String toString() { return toString2(); }

    @Override
    public AString toAString(AString sb) {
        sb.add("ServerApiByUidAddServersToCloudArguments(");
        sb.add("sids:").add(sids);
        sb.add(')');
        return sb;
    }

}
