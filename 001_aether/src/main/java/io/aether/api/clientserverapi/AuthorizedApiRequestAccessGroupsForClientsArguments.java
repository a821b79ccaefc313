/*
 * Holds an array of UUIDs as the arguments of one authorized API request and converts it to and
 * from the wire through two FastMetaType instances. META_BODY writes a packed element count
 * followed by each UUID and reads the same layout back. META wraps META_BODY so that any
 * deserialization failure reaches the caller as a SecurityConnectionDropException. Equality,
 * hashing and the text form all go by the array contents in order.
 */
package io.aether.api.clientserverapi;

import io.aether.utils.AString;
import io.aether.utils.ToString;

public class AuthorizedApiRequestAccessGroupsForClientsArguments implements ToString {

    public final static io.aether.net.fastMeta.FastMetaType<AuthorizedApiRequestAccessGroupsForClientsArguments> META_BODY = new io.aether.net.fastMeta.FastMetaType<AuthorizedApiRequestAccessGroupsForClientsArguments>() {
        @Override
        public void serialize(io.aether.net.fastMeta.MetaContext context, AuthorizedApiRequestAccessGroupsForClientsArguments obj, io.aether.utils.dataio.DataOut out) {

            // The count goes first so the reader knows how many UUIDs follow; for two UUIDs the
            // output is the packed number 2, then each UUID in array order.
            io.aether.net.fastMeta.SerializerPackNumber.INSTANCE.put(out, obj.uids.length);
            for (java.util.UUID element : obj.uids) {
                io.aether.net.fastMeta.FastMeta.META_UUID.serialize(context, element, out);
            }
        }

        @Override
        public AuthorizedApiRequestAccessGroupsForClientsArguments deserialize(io.aether.net.fastMeta.MetaContext context, io.aether.utils.dataio.DataIn in) {
            try {

                // The packed count is narrowed with intValue; a negative result is rejected before
                // any element is read, and zero yields an empty array.
                int size = io.aether.net.fastMeta.DeserializerPackNumber.INSTANCE.put(in).intValue();
                if (size < 0) {
                    throw new IllegalArgumentException("Negative array size: " + size);
                }
                java.util.List<java.util.UUID> uidsList = new java.util.ArrayList<>();
                for (int i = 0; i < size; ++i) {
                    uidsList.add(io.aether.net.fastMeta.FastMeta.META_UUID.deserialize(context, in));
                }
                java.util.UUID[] uids = uidsList.toArray(new java.util.UUID[0]);
                return new AuthorizedApiRequestAccessGroupsForClientsArguments(uids);

            } catch (Exception e) {
                // Every exception in the body, including the negative-count check and a failed
                // UUID read, becomes a SecurityConnectionDropException whose message is the
                // original one after "Body error: ".
                throw new io.aether.net.fastMeta.SecurityConnectionDropException("Body error: " + e.getMessage());
            }
        }
    };

    public final static io.aether.net.fastMeta.FastMetaType<AuthorizedApiRequestAccessGroupsForClientsArguments> META = new io.aether.net.fastMeta.FastMetaType<AuthorizedApiRequestAccessGroupsForClientsArguments>() {

        @Override
        public void serialize(io.aether.net.fastMeta.MetaContext context, AuthorizedApiRequestAccessGroupsForClientsArguments obj, io.aether.utils.dataio.DataOut out) {
            META_BODY.serialize(context, obj, out);
        }

        @Override
        public AuthorizedApiRequestAccessGroupsForClientsArguments deserialize(io.aether.net.fastMeta.MetaContext context, io.aether.utils.dataio.DataIn in) {
            try {

                return META_BODY.deserialize(context, in);

            } catch (io.aether.net.fastMeta.SecurityConnectionDropException se) {
                // Body errors are already wrapped, so they pass through unchanged and their
                // message does not gain a second prefix.
                throw se;
            } catch (Exception e) {
                // Only exceptions of other kinds get the "Hierarchy error: " prefix.
                throw new io.aether.net.fastMeta.SecurityConnectionDropException("Hierarchy error: " + e.getMessage());
            }
        }
    };


    /**
     * Never null after construction; the array is stored as passed, without a copy.
     */
    protected final java.util.UUID[] uids;


    public AuthorizedApiRequestAccessGroupsForClientsArguments(java.util.UUID[] uids) {
        // Only the array reference is checked here; its elements are not.
        if (uids == null) {
            throw new NullPointerException("Field 'uids' cannot be null.");
        }



        this.uids = uids;

    }

    /**
     * Returns the stored array itself, so writes into it change what equals, hashCode and
     * serialization see.
     */
    public java.util.UUID[] getUids() {
        return uids;
    }

    /**
     * Builds a fresh hash set from the whole array on each call before testing membership, so one
     * lookup costs as much as copying every UUID into a set.
     */
    public boolean uidsContains(java.util.UUID el) {
        return new it.unimi.dsi.fastutil.objects.ObjectOpenHashSet<>(uids).contains(el);
    }


    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || !(o instanceof AuthorizedApiRequestAccessGroupsForClientsArguments)) {
            return false;
        }
        AuthorizedApiRequestAccessGroupsForClientsArguments that = (AuthorizedApiRequestAccessGroupsForClientsArguments) o;
        // Compares element by element in order, so the same UUIDs in a different order are not
        // equal.
        return java.util.Arrays.equals(uids,that.uids);
    }

    @Override
    public int hashCode() {
        // Objects.hash over one value gives 31 plus Arrays.hashCode; an empty array hashes to 1,
        // so the result is 32.
        int hash = java.util.Objects.hash(
                java.util.Arrays.hashCode(uids)
        );
        return hash;
    }

    @Override
    public String toString() {
        return this.toString2();
    }

    @Override
    public AString toAString(AString sb) {
        // Output is the class name, then "uids:" and the array as AString renders it, closed by a
        // parenthesis.
        sb.add("AuthorizedApiRequestAccessGroupsForClientsArguments(");

        sb.add("uids:");
        sb.add(uids);


        sb.add(')');
        return sb;
    }
}
