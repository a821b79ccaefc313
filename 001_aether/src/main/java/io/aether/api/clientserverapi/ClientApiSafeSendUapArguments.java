/*
 * Pairs a UUID with a Uap value as one message's arguments, and serializes them in a fixed order:
 * the UUID via FastMeta.META_UUID, then the Uap via Uap.META. Deserialization reads the same two
 * parts back and rebuilds the object through the constructor, turning any failure into a
 * SecurityConnectionDropException. META wraps META_BODY and is the entry point for callers.
 * Equality and hashing use both fields and accept a null uid.
 */
package io.aether.api.clientserverapi;

import io.aether.net.fastMeta.FastMeta;
import io.aether.net.fastMeta.FastMetaType;
import io.aether.net.fastMeta.MetaContext;
import io.aether.net.fastMeta.SecurityConnectionDropException;
import io.aether.utils.AString;
import io.aether.utils.ToString;
import io.aether.utils.dataio.DataIn;
import io.aether.utils.dataio.DataOut;

import java.util.Objects;
import java.util.UUID;

public class ClientApiSafeSendUapArguments implements ToString {
    /**
     * Not null-checked by the constructor, unlike uap.
     */
    protected final UUID uid;
    protected final Uap uap;

    /**
     * Only uap is required. If Uap.META yields null during deserialization, this
     * NullPointerException is turned into a "Body error" connection drop by META_BODY.
     */
    public ClientApiSafeSendUapArguments(UUID uid, Uap uap) {
        if(uap == null)
            throw new NullPointerException("Field 'uap' cannot be null.");

        this.uid = uid;
        this.uap = uap;
    }

    public UUID getUid() {
        return uid;
    }

    public Uap getUap() {
        return uap;
    }

    public static final FastMetaType<ClientApiSafeSendUapArguments> META_BODY = new FastMetaType<ClientApiSafeSendUapArguments>() {
        @Override
        public void serialize(MetaContext context, ClientApiSafeSendUapArguments obj, DataOut out) {
            // The UUID comes first and then the Uap. Deserialize reads in this same order, and
            // swapping either side would misparse the stream.
            FastMeta.META_UUID.serialize(context, obj.uid, out);
            Uap.META.serialize(context, obj.uap, out);
        }

        @Override
        public ClientApiSafeSendUapArguments deserialize(MetaContext context, DataIn in) {
            try {
                UUID uid = FastMeta.META_UUID.deserialize(context, in);
                Uap uap = Uap.META.deserialize(context, in);
                return new ClientApiSafeSendUapArguments(uid, uap);
            } catch (Exception e) {
                // Any exception from either field read, or from the constructor, becomes a
                // connection drop labelled "Body error: ".
                throw new SecurityConnectionDropException("Body error: " + e.getMessage());
            }
        }
    };

    public static final FastMetaType<ClientApiSafeSendUapArguments> META = new FastMetaType<ClientApiSafeSendUapArguments>() {
        @Override
        public void serialize(MetaContext context, ClientApiSafeSendUapArguments obj, DataOut out) {
            META_BODY.serialize(context, obj, out);
        }

        @Override
        public ClientApiSafeSendUapArguments deserialize(MetaContext context, DataIn in) {
            // Body failures pass through unchanged, and only other exceptions get the "Hierarchy
            // error" prefix.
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
        if (o == null || !(o instanceof ClientApiSafeSendUapArguments)) return false;
        ClientApiSafeSendUapArguments that = (ClientApiSafeSendUapArguments) o;
        // Objects.equals treats two null uids as equal, so a null uid compares cleanly.
        return Objects.equals(uid, that.uid) && Objects.equals(uap, that.uap);
    }

    @Override
    public int hashCode() {
        // Objects.hash accepts a null uid, consistent with equals.
        return Objects.hash(uid, uap);
    }

    @Override
    public String toString() {
        return toString2();
    }

    @Override
    public AString toAString(AString sb) {
        // Produces ClientApiSafeSendUapArguments(uid:…, uap:…).
        sb.add("ClientApiSafeSendUapArguments(");
        sb.add("uid:");
        sb.add(uid);
        sb.add(", ");
        sb.add("uap:");
        sb.add(uap);
        sb.add(')');
        return sb;
    }
}
