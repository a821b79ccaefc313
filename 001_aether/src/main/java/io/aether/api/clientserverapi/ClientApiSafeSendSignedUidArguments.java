/*
 * Holds an array of KeySignPublic keys and an array of Sign values as one message's arguments, and
 * converts them to and from the wire. META_BODY writes the keys section (its count, then each key
 * via KeySignPublic.META) and then the signs section the same way. Deserialize must read in
 * exactly that order, since nothing in the stream marks where one section ends. The two lengths
 * are written separately, and nothing here requires them to be equal. META is the wrapper for
 * callers, and every read failure ends as a SecurityConnectionDropException.
 */
package io.aether.api.clientserverapi;

import io.aether.api.common.KeySignPublic;
import io.aether.api.common.Sign;
import io.aether.net.fastMeta.DeserializerPackNumber;
import io.aether.net.fastMeta.FastMetaType;
import io.aether.net.fastMeta.MetaContext;
import io.aether.net.fastMeta.SecurityConnectionDropException;
import io.aether.net.fastMeta.SerializerPackNumber;
import io.aether.utils.AString;
import io.aether.utils.ToString;
import io.aether.utils.dataio.DataIn;
import io.aether.utils.dataio.DataOut;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

public class ClientApiSafeSendSignedUidArguments implements ToString {
    /**
     * Both arrays are non-null after construction and stored as given, without copying. Either may
     * be empty.
     */
    protected final KeySignPublic[] keys;
    protected final Sign[] signs;

    /**
     * Keys are checked before signs, so when both are null the exception names keys.
     */
    public ClientApiSafeSendSignedUidArguments(KeySignPublic keys[], Sign signs[]) {
        if(keys == null)
            throw new NullPointerException("Field 'keys' cannot be null.");
        if(signs == null)
            throw new NullPointerException("Field 'signs' cannot be null.");

        this.keys = keys;
        this.signs = signs;
    }

    public KeySignPublic[] getKeys() {
        return keys;
    }

    public boolean keysContains(KeySignPublic el) {
        // Linear scan by element equals. It also returns true for a null el if the array holds a
        // null.
        return Arrays.asList(keys).contains(el);
    }

    public Sign[] getSigns() {
        return signs;
    }

    public boolean signsContains(Sign el) {
        // Same linear equals scan, over signs.
        return Arrays.asList(signs).contains(el);
    }

    public static final FastMetaType<ClientApiSafeSendSignedUidArguments> META_BODY = new FastMetaType<ClientApiSafeSendSignedUidArguments>() {
        @Override
        public void serialize(MetaContext context, ClientApiSafeSendSignedUidArguments obj, DataOut out) {
            // Keys section: its count, then each key.
            SerializerPackNumber.INSTANCE.put(out, obj.keys.length);
            for (KeySignPublic out_e : obj.keys)
                KeySignPublic.META.serialize(context, out_e, out);
            // The signs section follows at once. For example, 2 keys and 1 sign write the count 2,
            // two keys, the count 1 and one sign.
            SerializerPackNumber.INSTANCE.put(out, obj.signs.length);
            for (Sign out_e : obj.signs)
                Sign.META.serialize(context, out_e, out);
        }

        @Override
        public ClientApiSafeSendSignedUidArguments deserialize(MetaContext context, DataIn in) {
            try {
                int arraySize = DeserializerPackNumber.INSTANCE.put(in).intValue();
                List<KeySignPublic> in_keysList = new ArrayList<>();
                for (int i = 0; i < arraySize; i++)
                    in_keysList.add(KeySignPublic.META.deserialize(context, in));
                KeySignPublic[] in_keys = in_keysList.toArray(new KeySignPublic[0]);
                // arraySize is reused for the second count. It must be read only after every key
                // is consumed, otherwise sign bytes would be parsed as keys.
                arraySize = DeserializerPackNumber.INSTANCE.put(in).intValue();
                List<Sign> in_signsList = new ArrayList<>();
                for (int i = 0; i < arraySize; i++)
                    in_signsList.add(Sign.META.deserialize(context, in));
                Sign[] in_signs = in_signsList.toArray(new Sign[0]);
                return new ClientApiSafeSendSignedUidArguments(in_keys, in_signs);
            } catch (Exception e) {
                // A failure in either section is reported as "Body error: " plus the original
                // message.
                throw new SecurityConnectionDropException("Body error: " + e.getMessage());
            }
        }
    };

    public static final FastMetaType<ClientApiSafeSendSignedUidArguments> META = new FastMetaType<ClientApiSafeSendSignedUidArguments>() {
        @Override
        public void serialize(MetaContext context, ClientApiSafeSendSignedUidArguments obj, DataOut out) {
            META_BODY.serialize(context, obj, out);
        }

        @Override
        public ClientApiSafeSendSignedUidArguments deserialize(MetaContext context, DataIn in) {
            // A SecurityConnectionDropException from the body is rethrown untouched. Any other
            // exception is wrapped as "Hierarchy error".
            try {
                return META_BODY.deserialize(context, in);
            } catch (SecurityConnectionDropException se) {
                throw se;
            } catch (Exception e) {
                throw new SecurityConnectionDropException("Hierarchy error: " + e.getMessage());
            }
        }
    };

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || !(o instanceof ClientApiSafeSendSignedUidArguments)) return false;
        ClientApiSafeSendSignedUidArguments that = (ClientApiSafeSendSignedUidArguments) o;
        // Both arrays must match element by element and in order, so the same keys in a different
        // order are not equal.
        return Arrays.equals(keys, that.keys) && Arrays.equals(signs, that.signs);
    }

    @Override
    public int hashCode() {
        // Combines both content hashes. With two empty arrays each content hash is 1, and
        // Objects.hash(1, 1) gives (31 + 1) * 31 + 1 = 993.
        return Objects.hash(Arrays.hashCode(keys), Arrays.hashCode(signs));
    }

    @Override
    public String toString() {
        return toString2();
    }

    @Override
    public AString toAString(AString sb) {
        // Renders ClientApiSafeSendSignedUidArguments(keys:…, signs:…), listing keys first as in
        // the wire order.
        sb.add("ClientApiSafeSendSignedUidArguments(");
        sb.add("keys:");
        sb.add(keys);
        sb.add(", ");
        sb.add("signs:");
        sb.add(signs);
        sb.add(')');
        return sb;
    }
}
