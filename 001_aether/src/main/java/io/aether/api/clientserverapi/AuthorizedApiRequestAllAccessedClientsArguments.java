/*
 * Holds an array of UUIDs as the arguments of one authorized API request and converts it to and
 * from the wire. META_BODY encodes a packed count followed by each UUID via META_UUID and decodes
 * the same sequence into a new instance. META calls META_BODY and turns any other deserialization
 * failure into a SecurityConnectionDropException. Equality, hashing and the text form are based on
 * the array contents in order.
 */
package io.aether.api.clientserverapi;

import io.aether.utils.AString;
import io.aether.utils.ToString;

public class AuthorizedApiRequestAllAccessedClientsArguments implements ToString {

    public final static io.aether.net.fastMeta.FastMetaType<AuthorizedApiRequestAllAccessedClientsArguments> META_BODY = new io.aether.net.fastMeta.FastMetaType<AuthorizedApiRequestAllAccessedClientsArguments>() {
        @Override
        public void serialize(io.aether.net.fastMeta.MetaContext context, AuthorizedApiRequestAllAccessedClientsArguments obj, io.aether.utils.dataio.DataOut out) {

            // The element count is written first; for an empty array only the packed number 0 is
            // written.
            io.aether.net.fastMeta.SerializerPackNumber.INSTANCE.put(out, obj.uids.length);
            for (java.util.UUID element : obj.uids) {
                io.aether.net.fastMeta.FastMeta.META_UUID.serialize(context, element, out);
            }
        }

        @Override
        public AuthorizedApiRequestAllAccessedClientsArguments deserialize(io.aether.net.fastMeta.MetaContext context, io.aether.utils.dataio.DataIn in) {
            try {

                // The count is narrowed to int and rejected if negative, before any UUID is read
                // from the input.
                int size = io.aether.net.fastMeta.DeserializerPackNumber.INSTANCE.put(in).intValue();
                if (size < 0) {
                    throw new IllegalArgumentException("Negative array size: " + size);
                }
                java.util.List<java.util.UUID> uidsList = new java.util.ArrayList<>();
                for (int i = 0; i < size; ++i) {
                    uidsList.add(io.aether.net.fastMeta.FastMeta.META_UUID.deserialize(context, in));
                }
                java.util.UUID[] uids = uidsList.toArray(new java.util.UUID[0]);
                return new AuthorizedApiRequestAllAccessedClientsArguments(uids);

            } catch (Exception e) {
                // All decoding errors, whether from the size check or a UUID read, surface as a
                // SecurityConnectionDropException with "Body error: " before the original message.
                throw new io.aether.net.fastMeta.SecurityConnectionDropException("Body error: " + e.getMessage());
            }
        }
    };

    public final static io.aether.net.fastMeta.FastMetaType<AuthorizedApiRequestAllAccessedClientsArguments> META = new io.aether.net.fastMeta.FastMetaType<AuthorizedApiRequestAllAccessedClientsArguments>() {

        @Override
        public void serialize(io.aether.net.fastMeta.MetaContext context, AuthorizedApiRequestAllAccessedClientsArguments obj, io.aether.utils.dataio.DataOut out) {
            META_BODY.serialize(context, obj, out);
        }

        @Override
        public AuthorizedApiRequestAllAccessedClientsArguments deserialize(io.aether.net.fastMeta.MetaContext context, io.aether.utils.dataio.DataIn in) {
            try {

                return META_BODY.deserialize(context, in);

            } catch (io.aether.net.fastMeta.SecurityConnectionDropException se) {
                // Errors already wrapped by META_BODY are passed through without adding another
                // prefix.
                throw se;
            } catch (Exception e) {
                throw new io.aether.net.fastMeta.SecurityConnectionDropException("Hierarchy error: " + e.getMessage());
            }
        }
    };


    /**
     * Never null once constructed; it refers to the same array the caller supplied.
     */
    protected final java.util.UUID[] uids;


    public AuthorizedApiRequestAllAccessedClientsArguments(java.util.UUID[] uids) {
        // Rejects a null array; null elements are not checked.
        if (uids == null) {
            throw new NullPointerException("Field 'uids' cannot be null.");
        }



        this.uids = uids;

    }

    /**
     * Hands out the stored array rather than a copy, so external writes affect equals, hashCode
     * and what gets serialized.
     */
    public java.util.UUID[] getUids() {
        return uids;
    }

    /**
     * The full array is scanned each time, so each call costs time proportional to
     * the array length.
     */
    public boolean uidsContains(java.util.UUID el) {
        return java.util.Arrays.asList(uids).contains(el);
    }


    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || !(o instanceof AuthorizedApiRequestAllAccessedClientsArguments)) {
            return false;
        }
        AuthorizedApiRequestAllAccessedClientsArguments that = (AuthorizedApiRequestAllAccessedClientsArguments) o;
        // Equal only when both arrays hold equal UUIDs at every index, so the order of the UUIDs
        // matters.
        return java.util.Arrays.equals(uids,that.uids);
    }

    @Override
    public int hashCode() {
        // Objects.hash wraps the single array hash as 31 + Arrays.hashCode(uids); for an empty
        // array that is 31 + 1 = 32.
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
        // Writes the class name, "uids:" and the array as AString formats it, then closes the
        // parenthesis.
        sb.add("AuthorizedApiRequestAllAccessedClientsArguments(");

        sb.add("uids:");
        sb.add(uids);


        sb.add(')');
        return sb;
    }
}
