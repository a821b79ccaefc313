/*
 * Holds a pair of UUIDs, source and target, and converts it to and from binary. META_BODY writes
 * sourceUid and then targetUid through FastMeta.META_UUID, with no length prefix, and reads them
 * back in the same order. META delegates to it and turns any other exception into
 * SecurityConnectionDropException. Equality and hashing use both UUIDs.
 */
package io.aether.api.common;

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

public class AccessCheckPair implements ToString {
    public static final FastMetaType<AccessCheckPair> META_BODY = new FastMetaType<AccessCheckPair>() {

        @Override
        public void serialize(MetaContext context, AccessCheckPair obj, DataOut out) {
            // Order matters: the reader takes the first UUID as source and the second as target,
            // so swapping these lines would swap the pair on the receiving side.
            FastMeta.META_UUID.serialize(context, obj.sourceUid, out);
            FastMeta.META_UUID.serialize(context, obj.targetUid, out);
        }

        @Override
        public AccessCheckPair deserialize(MetaContext context, DataIn in) {
            try {
                var sourceUid = FastMeta.META_UUID.deserialize(context, in);
                var targetUid = FastMeta.META_UUID.deserialize(context, in);
                return new AccessCheckPair(sourceUid, targetUid);
            } catch (Exception e) {
                throw new SecurityConnectionDropException(
                        "Body error: " + e.getMessage());
            }
        }
    };
    public static final FastMetaType<AccessCheckPair> META = new FastMetaType<AccessCheckPair>() {

        @Override
        public void serialize(MetaContext context, AccessCheckPair obj, DataOut out) {
            META_BODY.serialize(context, obj, out);
        }

        @Override
        public AccessCheckPair deserialize(MetaContext context, DataIn in) {
            try {
                return META_BODY.deserialize(context, in);
            } catch (SecurityConnectionDropException se) {
                throw se;
            } catch (Exception e) {
                throw new SecurityConnectionDropException(
                        "Hierarchy error: " + e.getMessage());
            }
        }
    };
    protected final UUID sourceUid;
    protected final UUID targetUid;

    /**
     * No null checks: either UUID may be null here, and equals and hashCode handle null through
     * Objects.
     */
    public AccessCheckPair(UUID sourceUid, UUID targetUid) {
        this.sourceUid = sourceUid;
        this.targetUid = targetUid;
    }

    public UUID getSourceUid() {
        return sourceUid;
    }

    public UUID getTargetUid() {
        return targetUid;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || !(o instanceof AccessCheckPair)) {
            return false;
        }
        AccessCheckPair that = (AccessCheckPair) o;
        return Objects.equals(sourceUid,
                that.sourceUid) && Objects.equals(targetUid, that.targetUid);
    }

    @Override
    public int hashCode() {
        return Objects.hash(sourceUid, targetUid);
    }

    @Override
    public String toString() {
        return toString2();
    }

    /**
     * Appends a form like AccessCheckPair(sourceUid:..., targetUid:...) to sb and returns the same
     * builder; toString delegates to toString2.
     */
    @Override
    public AString toAString(AString sb) {
        sb.add("AccessCheckPair(");
        sb.add("sourceUid");
        sb.add(":");
        sb.add(sourceUid);
        sb.add(", ");
        sb.add("targetUid");
        sb.add(":");
        sb.add(targetUid);
        sb.add(')');
        return sb;
    }
}
