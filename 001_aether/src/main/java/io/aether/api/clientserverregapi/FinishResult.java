/*
 * Immutable result holding an optional alias UUID, an optional uid UUID and a required `Cloud`.
 * `META_BODY` writes and reads the three fields in a fixed order: alias, uid, cloud. `META`
 * delegates to it without adding anything, so both produce identical bytes. Equality, hashing and
 * text output cover all three fields.
 */
package io.aether.api.clientserverregapi;

import io.aether.api.common.Cloud;
import io.aether.net.fastMeta.FastFutureContext;
import io.aether.net.fastMeta.FastMeta;
import io.aether.net.fastMeta.FastMetaType;
import io.aether.utils.AString;
import io.aether.utils.ToString;
import io.aether.utils.dataio.DataIn;
import io.aether.utils.dataio.DataOut;

import java.util.Objects;
import java.util.UUID;

public class FinishResult implements ToString {
    /**
     * `serialize` and `deserialize` must keep the same field order; swapping alias and uid on one
     * side only would silently exchange the two UUIDs.
     */
    public static final FastMetaType<FinishResult> META_BODY = new FastMetaType<FinishResult>() {
        @Override
        public void serialize(FastFutureContext serializeContext, FinishResult obj, DataOut out) {
            FastMeta.META_UUID.serialize(serializeContext, obj.alias, out);
            FastMeta.META_UUID.serialize(serializeContext, obj.uid, out);
            Cloud.META.serialize(serializeContext, obj.cloud, out);
        }

        @Override
        public FinishResult deserialize(FastFutureContext serializeContext, DataIn in) {
            final UUID alias = FastMeta.META_UUID.deserialize(serializeContext, in);
            final UUID uid = FastMeta.META_UUID.deserialize(serializeContext, in);
            final Cloud cloud = Cloud.META.deserialize(serializeContext, in);
            return new FinishResult(alias, uid, cloud);
        }

    };
    /**
     * Pure delegation, with no extra framing.
     */
    public static final FastMetaType<FinishResult> META = new FastMetaType<FinishResult>() {
        @Override
        public void serialize(FastFutureContext serializeContext, FinishResult obj, DataOut out) {
            FinishResult.META_BODY.serialize(serializeContext, obj, out);
        }

        @Override
        public FinishResult deserialize(FastFutureContext serializeContext, DataIn in) {
            return FinishResult.META_BODY.deserialize(serializeContext, in);
        }

    };
    // can be null
    protected final UUID alias;
    // can be null
    protected final UUID uid;
    // not null
    protected final Cloud cloud;

    public FinishResult(UUID alias, UUID uid, Cloud cloud) {
        // `deserialize` goes through this constructor too, so a null cloud read from the wire
        // fails here rather than producing a half-valid object.
        if (cloud == null) {
            throw new NullPointerException("Field 'cloud' cannot be null.");
        }
        this.alias = alias;
        this.uid = uid;
        this.cloud = cloud;
    }

    // can be null
    public UUID getAlias() {
        return alias;
    }

    // can be null
    public UUID getUid() {
        return uid;
    }

    // not null
    public Cloud getCloud() {
        return cloud;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // `instanceof` already rejects null, and it also accepts subclasses, so a subclass
        // instance with the same three fields compares equal.
        if (o == null || !(o instanceof FinishResult)) return false;
        FinishResult that = (FinishResult) o;
        // `Objects.equals` treats two null aliases or two null uids as equal, matching the
        // nullable fields.
        return Objects.equals(this.alias, that.alias) && Objects.equals(this.uid, that.uid) && Objects.equals(this.cloud, that.cloud);
    }

    @Override
    public int hashCode() {
        // Hashes the same three fields `equals` compares, so equal results always share a hash
        // code.
        return Objects.hash(alias, uid, cloud);
    }

    @Override
    public String toString() {
        return toString2();
    }

    @Override
    public void toString(AString sb) {
        // Output looks like `FinishResult(alias:..., uid:..., cloud:...)`, with the fields in
        // serialization order.
        sb.add("FinishResult(");
        sb.add("alias:").add(alias);
        sb.add(", ");
        sb.add("uid:").add(uid);
        sb.add(", ");
        sb.add("cloud:").add(cloud);
        sb.add(')');
    }

}
