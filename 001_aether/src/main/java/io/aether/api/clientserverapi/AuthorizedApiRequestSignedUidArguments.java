/*
 * Holds an array of KeySignPublic values as the arguments of one authorized API request and moves
 * it to and from the wire. META_BODY writes a packed element count and then each key through
 * KeySignPublic.META, and reads that layout back into a new instance. META wraps META_BODY so that
 * deserialization failures come out as SecurityConnectionDropException. Equality, hashing and the
 * text form follow the array contents in order.
 */
package io.aether.api.clientserverapi;

import io.aether.utils.AString;
import io.aether.utils.ToString;

public class AuthorizedApiRequestSignedUidArguments implements ToString {

    public final static io.aether.net.fastMeta.FastMetaType<AuthorizedApiRequestSignedUidArguments> META_BODY = new io.aether.net.fastMeta.FastMetaType<AuthorizedApiRequestSignedUidArguments>() {
        @Override
        public void serialize(io.aether.net.fastMeta.MetaContext context, AuthorizedApiRequestSignedUidArguments obj, io.aether.utils.dataio.DataOut out) {

            // The count comes before the keys so the reader knows how many to decode; the encoding
            // of each key is left to KeySignPublic.META.
            io.aether.net.fastMeta.SerializerPackNumber.INSTANCE.put(out, obj.keys.length);
            for (io.aether.api.common.KeySignPublic element : obj.keys) {
                io.aether.api.common.KeySignPublic.META.serialize(context, element, out);
            }
        }

        @Override
        public AuthorizedApiRequestSignedUidArguments deserialize(io.aether.net.fastMeta.MetaContext context, io.aether.utils.dataio.DataIn in) {
            try {

                // The packed count is narrowed with intValue and must not be negative; zero
                // produces an empty key array.
                int size = io.aether.net.fastMeta.DeserializerPackNumber.INSTANCE.put(in).intValue();
                if (size < 0) {
                    throw new IllegalArgumentException("Negative array size: " + size);
                }
                java.util.List<io.aether.api.common.KeySignPublic> keysList = new java.util.ArrayList<>();
                for (int i = 0; i < size; ++i) {
                    // Any exception from a nested key read is caught below, including a
                    // SecurityConnectionDropException, and is rewrapped with the "Body error: "
                    // prefix.
                    keysList.add(io.aether.api.common.KeySignPublic.META.deserialize(context, in));
                }
                io.aether.api.common.KeySignPublic[] keys = keysList.toArray(new io.aether.api.common.KeySignPublic[0]);
                return new AuthorizedApiRequestSignedUidArguments(keys);

            } catch (Exception e) {
                // Every decoding failure in the body is reported as a
                // SecurityConnectionDropException that carries the original message.
                throw new io.aether.net.fastMeta.SecurityConnectionDropException("Body error: " + e.getMessage());
            }
        }
    };

    public final static io.aether.net.fastMeta.FastMetaType<AuthorizedApiRequestSignedUidArguments> META = new io.aether.net.fastMeta.FastMetaType<AuthorizedApiRequestSignedUidArguments>() {

        @Override
        public void serialize(io.aether.net.fastMeta.MetaContext context, AuthorizedApiRequestSignedUidArguments obj, io.aether.utils.dataio.DataOut out) {
            META_BODY.serialize(context, obj, out);
        }

        @Override
        public AuthorizedApiRequestSignedUidArguments deserialize(io.aether.net.fastMeta.MetaContext context, io.aether.utils.dataio.DataIn in) {
            try {

                return META_BODY.deserialize(context, in);

            } catch (io.aether.net.fastMeta.SecurityConnectionDropException se) {
                // Errors already wrapped by META_BODY pass straight through, so only other
                // exceptions become "Hierarchy error: ".
                throw se;
            } catch (Exception e) {
                throw new io.aether.net.fastMeta.SecurityConnectionDropException("Hierarchy error: " + e.getMessage());
            }
        }
    };


    /**
     * Never null after construction; the array is the same object the caller passed in.
     */
    protected final io.aether.api.common.KeySignPublic[] keys;


    public AuthorizedApiRequestSignedUidArguments(io.aether.api.common.KeySignPublic[] keys) {
        // Only the array reference is checked; its elements are not.
        if (keys == null) {
            throw new NullPointerException("Field 'keys' cannot be null.");
        }



        this.keys = keys;

    }

    /**
     * Returns the stored array directly, so replacing an element changes this object's equality,
     * hash and serialized form.
     */
    public io.aether.api.common.KeySignPublic[] getKeys() {
        return keys;
    }

    /**
     * Scans all keys on every call, so each lookup costs time proportional to the
     * array length.
     */
    public boolean keysContains(io.aether.api.common.KeySignPublic el) {
        return java.util.Arrays.asList(keys).contains(el);
    }


    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || !(o instanceof AuthorizedApiRequestSignedUidArguments)) {
            return false;
        }
        AuthorizedApiRequestSignedUidArguments that = (AuthorizedApiRequestSignedUidArguments) o;
        // Arrays.equals calls equals on each pair of keys in order, so the result depends on how
        // KeySignPublic defines equality, and the order of the keys matters.
        return java.util.Arrays.equals(keys,that.keys);
    }

    @Override
    public int hashCode() {
        // Arrays.hashCode combines each key's hashCode, and Objects.hash then adds 31, so an empty
        // array gives 32.
        int hash = java.util.Objects.hash(
                java.util.Arrays.hashCode(keys)
        );
        return hash;
    }

    @Override
    public String toString() {
        return this.toString2();
    }

    @Override
    public AString toAString(AString sb) {
        // Writes the class name, "keys:" and the array as AString renders it, then a closing
        // parenthesis.
        sb.add("AuthorizedApiRequestSignedUidArguments(");

        sb.add("keys:");
        sb.add(keys);


        sb.add(')');
        return sb;
    }
}
