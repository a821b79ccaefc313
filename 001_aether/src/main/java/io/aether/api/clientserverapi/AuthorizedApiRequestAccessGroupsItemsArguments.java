/*
 * Holds an array of UUIDs as the arguments of one authorized API request and moves it to and from
 * the wire. META_BODY writes a packed count and then each UUID through META_UUID, and reads that
 * layout back into a new instance. META delegates to META_BODY and ensures that deserialization
 * failures come out as SecurityConnectionDropException. Equality and hashing follow the array
 * contents in order.
 */
package io.aether.api.clientserverapi;

import io.aether.utils.AString;
import io.aether.utils.ToString;

public class AuthorizedApiRequestAccessGroupsItemsArguments implements ToString {

    public final static io.aether.net.fastMeta.FastMetaType<AuthorizedApiRequestAccessGroupsItemsArguments> META_BODY = new io.aether.net.fastMeta.FastMetaType<AuthorizedApiRequestAccessGroupsItemsArguments>() {
        @Override
        public void serialize(io.aether.net.fastMeta.MetaContext context, AuthorizedApiRequestAccessGroupsItemsArguments obj, io.aether.utils.dataio.DataOut out) {

            // Writing the length before the elements lets the reader size its loop; three ids
            // produce the packed number 3 followed by three UUID encodings.
            io.aether.net.fastMeta.SerializerPackNumber.INSTANCE.put(out, obj.ids.length);
            for (java.util.UUID element : obj.ids) {
                io.aether.net.fastMeta.FastMeta.META_UUID.serialize(context, element, out);
            }
        }

        @Override
        public AuthorizedApiRequestAccessGroupsItemsArguments deserialize(io.aether.net.fastMeta.MetaContext context, io.aether.utils.dataio.DataIn in) {
            try {

                // A negative count stops decoding at once; a count of zero reads no UUIDs and
                // yields an empty array.
                int size = io.aether.net.fastMeta.DeserializerPackNumber.INSTANCE.put(in).intValue();
                if (size < 0) {
                    throw new IllegalArgumentException("Negative array size: " + size);
                }
                java.util.List<java.util.UUID> idsList = new java.util.ArrayList<>();
                for (int i = 0; i < size; ++i) {
                    idsList.add(io.aether.net.fastMeta.FastMeta.META_UUID.deserialize(context, in));
                }
                java.util.UUID[] ids = idsList.toArray(new java.util.UUID[0]);
                return new AuthorizedApiRequestAccessGroupsItemsArguments(ids);

            } catch (Exception e) {
                // Any failure while decoding, including the negative-count check, is turned into a
                // SecurityConnectionDropException prefixed with "Body error: ".
                throw new io.aether.net.fastMeta.SecurityConnectionDropException("Body error: " + e.getMessage());
            }
        }
    };

    public final static io.aether.net.fastMeta.FastMetaType<AuthorizedApiRequestAccessGroupsItemsArguments> META = new io.aether.net.fastMeta.FastMetaType<AuthorizedApiRequestAccessGroupsItemsArguments>() {

        @Override
        public void serialize(io.aether.net.fastMeta.MetaContext context, AuthorizedApiRequestAccessGroupsItemsArguments obj, io.aether.utils.dataio.DataOut out) {
            META_BODY.serialize(context, obj, out);
        }

        @Override
        public AuthorizedApiRequestAccessGroupsItemsArguments deserialize(io.aether.net.fastMeta.MetaContext context, io.aether.utils.dataio.DataIn in) {
            try {

                return META_BODY.deserialize(context, in);

            } catch (io.aether.net.fastMeta.SecurityConnectionDropException se) {
                // Rethrown as is, so an error already wrapped by META_BODY keeps its single
                // prefix.
                throw se;
            } catch (Exception e) {
                throw new io.aether.net.fastMeta.SecurityConnectionDropException("Hierarchy error: " + e.getMessage());
            }
        }
    };


    /**
     * Set once in the constructor and never null; the array passed in is kept without copying.
     */
    protected final java.util.UUID[] ids;


    public AuthorizedApiRequestAccessGroupsItemsArguments(java.util.UUID[] ids) {
        // The null check covers the array reference only, not its elements.
        if (ids == null) {
            throw new NullPointerException("Field 'ids' cannot be null.");
        }



        this.ids = ids;

    }

    /**
     * The caller receives the stored array, so changing it also changes this object's equality,
     * hash and encoded form.
     */
    public java.util.UUID[] getIds() {
        return ids;
    }

    /**
     * Scans all ids on every call, so repeated lookups each pay for the full array.
     */
    public boolean idsContains(java.util.UUID el) {
        return java.util.Arrays.asList(ids).contains(el);
    }


    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || !(o instanceof AuthorizedApiRequestAccessGroupsItemsArguments)) {
            return false;
        }
        AuthorizedApiRequestAccessGroupsItemsArguments that = (AuthorizedApiRequestAccessGroupsItemsArguments) o;
        // Order matters: the arrays must have the same length and equal UUIDs at each index.
        return java.util.Arrays.equals(ids,that.ids);
    }

    @Override
    public int hashCode() {
        // The array hash is wrapped by Objects.hash, which adds 31; an empty array gives 1 + 31 =
        // 32.
        int hash = java.util.Objects.hash(
                java.util.Arrays.hashCode(ids)
        );
        return hash;
    }

    @Override
    public String toString() {
        return this.toString2();
    }

    @Override
    public AString toAString(AString sb) {
        // Renders the class name, "ids:" and the array through AString, then a closing
        // parenthesis.
        sb.add("AuthorizedApiRequestAccessGroupsItemsArguments(");

        sb.add("ids:");
        sb.add(ids);


        sb.add(')');
        return sb;
    }
}
