/*
 * Carries a list of short server ids for a request that removes servers from a cloud. META_BODY
 * writes the count as a packed number followed by each id as a short. It reads them back in the
 * same order into a ShortArrayList, which is then turned into the array given to the constructor.
 * META forwards to META_BODY, passes its SecurityConnectionDropException through, and wraps other
 * exceptions as "Hierarchy error:". Equality and hashing compare array contents, not identity.
 */
package io.aether.api.clientserverapi;

import io.aether.net.fastMeta.DeserializerPackNumber;
import io.aether.net.fastMeta.FastMetaType;
import io.aether.net.fastMeta.MetaContext;
import io.aether.net.fastMeta.SecurityConnectionDropException;
import io.aether.net.fastMeta.SerializerPackNumber;
import io.aether.utils.AString;
import io.aether.utils.ToString;
import io.aether.utils.dataio.DataIn;
import io.aether.utils.dataio.DataOut;

import it.unimi.dsi.fastutil.shorts.ShortArrayList;

import java.util.Arrays;
import java.util.Objects;

public class ServerApiByUidRemoveServersFromCloudArguments implements ToString {
    public static final FastMetaType<ServerApiByUidRemoveServersFromCloudArguments> META_BODY = new FastMetaType<>() {

        @Override
        public void serialize(MetaContext context, ServerApiByUidRemoveServersFromCloudArguments obj, DataOut out) {
            // For sids {3, 7} this writes the packed count 2 and then the shorts 3 and 7, so the
            // short part takes four bytes; an empty array writes only the count 0.
            SerializerPackNumber.INSTANCE.put(out, obj.sids.length);
            for (short sid : obj.sids) {
                out.writeShort(sid);
            }
        }

        @Override
        public ServerApiByUidRemoveServersFromCloudArguments deserialize(MetaContext context, DataIn in) {
            try {
                // A negative count is rejected before the loop; like any other read failure, it
                // ends up as a SecurityConnectionDropException with the "Body error:" prefix.
                int arraySize = DeserializerPackNumber.INSTANCE.put(in).intValue();
                if (arraySize < 0) {
                    throw new IllegalArgumentException("Negative array size: " + arraySize);
                }
                // The list starts at its default capacity and grows one element at a time, so a
                // large declared count does not cause a large allocation before any data has been
                // read.
                ShortArrayList sidList = new ShortArrayList();
                for (int index = 0; index < arraySize; index++) {
                    sidList.add(in.readShort());
                }
                short[] sids = sidList.toShortArray();
                return new ServerApiByUidRemoveServersFromCloudArguments(sids);
            } catch (Exception e) {
                throw new SecurityConnectionDropException("Body error: " + e.getMessage());
            }
        }

    };
    public static final FastMetaType<ServerApiByUidRemoveServersFromCloudArguments> META = new FastMetaType<>() {


        @Override
        public void serialize(MetaContext context, ServerApiByUidRemoveServersFromCloudArguments obj, DataOut out) {
            META_BODY.serialize(context, obj, out);
        }

        @Override
        public ServerApiByUidRemoveServersFromCloudArguments deserialize(MetaContext context, DataIn in) {
            try {
                return META_BODY.deserialize(context, in);
            } catch (SecurityConnectionDropException se) {
                throw se;
            } catch (Exception e) {
                throw new SecurityConnectionDropException("Hierarchy error: " + e.getMessage());
            }
        }

    };

    /**
     * The array given to the constructor is stored as is, and getSids returns that same reference,
     * so changing its elements later changes equals, hashCode and what serialize writes.
     */
    protected final short[] sids;

    public ServerApiByUidRemoveServersFromCloudArguments(short[] sids) {
        if (sids == null) throw new NullPointerException("Field 'sids' cannot be null.");
        this.sids = sids;
    }

    /**
     * @return the server ids to remove from the cloud.
     */
    public short[] getSids() {
        return sids;
    }

    /**
     * @param el the element in sids to check
     * @return true if el is an element of sids.
     */
    public boolean sidsContains(short el) {
        // The array is scanned on every call, so each lookup costs time proportional to the array
        // length.
        for (short sid : sids) {
            if (sid == el) return true;
        }
        return false;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || !(o instanceof ServerApiByUidRemoveServersFromCloudArguments)) return false;
        ServerApiByUidRemoveServersFromCloudArguments that = (ServerApiByUidRemoveServersFromCloudArguments) o;
        return Arrays.equals(sids, that.sids);
    }

    /**
     * Arrays.hashCode gives a content-based hash that matches the Arrays.equals test above, and
     * Objects.hash then wraps that single value.
     */
    @Override
    public int hashCode() {
        return Objects.hash(Arrays.hashCode(sids));
    }

    @Override
    public String toString() {
        return toString2();
    }

    @Override
    public AString toAString(AString sb) {
        sb.add("ServerApiByUidRemoveServersFromCloudArguments(");
            sb.add("sids:");
            sb.add(sids);
        sb.add(')');
        return sb;
    }
}
