/*
 * Carries a UUID and an array of ClientActivity values and moves them to and from bytes. META is
 * the public codec and hands every call to META_BODY, which writes the uid, a packed count, then
 * each activity through ClientActivity.META in array order. Decoding exceptions surface as
 * SecurityConnectionDropException, and equals and hashCode look at the uid and the array contents.
 */
package io.aether.api.clientserverapi;

import io.aether.net.fastMeta.DeserializerPackNumber;
import io.aether.net.fastMeta.FastMeta;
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
import java.util.UUID;

public class ClientApiSafeSendClientActivityArguments implements ToString {
    public static final FastMetaType<ClientApiSafeSendClientActivityArguments> META_BODY = new FastMetaType<ClientApiSafeSendClientActivityArguments>() {
        @Override
        public void serialize(MetaContext context, ClientApiSafeSendClientActivityArguments obj, DataOut out) {
            FastMeta.META_UUID.serialize(context, obj.uid, out);
            // Writing the length first lets the reader size its loop; two activities give the uid,
            // 2, then two encoded activities.
            SerializerPackNumber.INSTANCE.put(out, obj.activities.length);
            for (ClientActivity element : obj.activities) {
                ClientActivity.META.serialize(context, element, out);
            }
        }

        @Override
        public ClientApiSafeSendClientActivityArguments deserialize(MetaContext context, DataIn in) {
            try {
                UUID uid = FastMeta.META_UUID.deserialize(context, in);
                int arraySize = DeserializerPackNumber.INSTANCE.put(in).intValue();
                // Negative counts are rejected before reading elements; a zero count leaves the
                // loop unentered and produces an empty array, which the null check accepts.
                if (arraySize < 0) {
                    throw new IllegalArgumentException("Negative array size: " + arraySize);
                }
                // Filled only as activities are decoded, not sized in advance from the stream's
                // count.
                List<ClientActivity> activitiesList = new ArrayList<>();
                for (int i = 0; i < arraySize; i++) {
                    activitiesList.add(ClientActivity.META.deserialize(context, in));
                }
                ClientActivity[] activities = activitiesList.toArray(new ClientActivity[0]);
                return new ClientApiSafeSendClientActivityArguments(uid, activities);
            } catch (Exception e) {
                throw (new SecurityConnectionDropException("Body error: " + e.getMessage()));
            }
        }

    };
    /**
     * Writes nothing beyond META_BODY, so both codecs yield identical bytes.
     */
    public static final FastMetaType<ClientApiSafeSendClientActivityArguments> META = new FastMetaType<ClientApiSafeSendClientActivityArguments>() {
        @Override
        public void serialize(MetaContext context, ClientApiSafeSendClientActivityArguments obj, DataOut out) {
            META_BODY.serialize(context, obj, out);
        }

        @Override
        public ClientApiSafeSendClientActivityArguments deserialize(MetaContext context, DataIn in) {
            try {
                return META_BODY.deserialize(context, in);
            } catch (SecurityConnectionDropException se) {
                throw se;
            } catch (Exception e) {
                throw (new SecurityConnectionDropException("Hierarchy error: " + e.getMessage()));
            }
        }

    };

    protected final UUID uid;
    /**
     * The constructor stores the caller's array and the getter hands out that same array, so edits
     * through either reference alter this object's equality and hash.
     */
    protected final ClientActivity[] activities;

    /**
     * Null is refused for the array only; uid is taken as given.
     */
    public ClientApiSafeSendClientActivityArguments(UUID uid, ClientActivity[] activities) {
        if (activities == null) {
            throw (new NullPointerException("Field 'activities' cannot be null."));
        }
        this.uid = uid;
        this.activities = activities;
    }

    public UUID getUid() {
        return this.uid;
    }

    public ClientActivity[] getActivities() {
        return this.activities;
    }

    /**
     * Each call scans the array for an equal entry.
     */
    public boolean activitiesContains(ClientActivity el) {
        return Arrays.asList(this.activities).contains(el);
    }

    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o != null && o instanceof ClientApiSafeSendClientActivityArguments) {
            ClientApiSafeSendClientActivityArguments that = (ClientApiSafeSendClientActivityArguments) o;
            // Element comparison uses ClientActivity.equals position by position, so order
            // matters.
            return Objects.equals(this.uid, that.uid) && Arrays.equals(this.activities, that.activities);
        } else {
            return false;
        }
    }

    public int hashCode() {
        return Objects.hash(this.uid, Arrays.hashCode(this.activities));
    }

    public String toString() {
        return toString2();
    }

    /**
     * Appends ClientApiSafeSendClientActivityArguments(uid:..., activities:...) to the given
     * builder and returns it.
     */
    public AString toAString(AString sb) {
        sb.add("ClientApiSafeSendClientActivityArguments(");
        sb.add("uid:");
        sb.add(this.uid);
        sb.add(", ");
        sb.add("activities:");
        sb.add(this.activities);
        sb.add(')');
        return sb;
    }
}
