/*
 * Carries the answer to an access check: source and target UUIDs plus a boolean flag. The binary
 * form is two UUIDs through META_UUID, followed by one byte for the flag, 1 for true and 0 for
 * false. META_BODY encodes and decodes the fields; META delegates to it and wraps any other error
 * into SecurityConnectionDropException. equals and hashCode use all three fields.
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

public class AccessCheckResult implements ToString {
    public static final FastMetaType<AccessCheckResult> META_BODY = new FastMetaType<AccessCheckResult>() {

        @Override
        public void serialize(MetaContext context, AccessCheckResult obj, DataOut out) {
            FastMeta.META_UUID.serialize(context, obj.sourceUid, out);
            FastMeta.META_UUID.serialize(context, obj.targetUid, out);
            // The flag takes a whole byte, so the body is always two UUIDs plus exactly one byte.
            out.writeByte(obj.hasAccess ? 1 : 0);
        }

        @Override
        public AccessCheckResult deserialize(MetaContext context, DataIn in) {
            try {
                var sourceUid = FastMeta.META_UUID.deserialize(context, in);
                var targetUid = FastMeta.META_UUID.deserialize(context, in);
                // Any value above zero decodes as true: 1 gives true and 0 gives false, and a
                // sender writing 2 would also read as true.
                var hasAccess = in.readByte() > 0;
                return new AccessCheckResult(sourceUid, targetUid, hasAccess);
            } catch (Exception e) {
                throw new SecurityConnectionDropException(
                        "Body error: " + e.getMessage());
            }
        }
    };
    public static final FastMetaType<AccessCheckResult> META = new FastMetaType<AccessCheckResult>() {

        @Override
        public void serialize(MetaContext context, AccessCheckResult obj, DataOut out) {
            META_BODY.serialize(context, obj, out);
        }

        @Override
        public AccessCheckResult deserialize(MetaContext context, DataIn in) {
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
    protected final UUID    sourceUid;
    protected final UUID    targetUid;
    protected final boolean hasAccess;

    /**
     * No null checks on the UUIDs; equals and hashCode handle null values through Objects.
     */
    public AccessCheckResult(UUID sourceUid, UUID targetUid, boolean hasAccess) {
        this.sourceUid = sourceUid;
        this.targetUid = targetUid;
        this.hasAccess = hasAccess;
    }

    public UUID getSourceUid() {
        return sourceUid;
    }

    public UUID getTargetUid() {
        return targetUid;
    }

    public boolean isHasAccess() {
        return hasAccess;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || !(o instanceof AccessCheckResult)) {
            return false;
        }
        AccessCheckResult that = (AccessCheckResult) o;
        // Objects.equals on hasAccess boxes both booleans and compares their values.
        return Objects.equals(sourceUid,
                that.sourceUid) && Objects.equals(targetUid,
                that.targetUid) && Objects.equals(hasAccess, that.hasAccess);
    }

    @Override
    public int hashCode() {
        return Objects.hash(sourceUid, targetUid, hasAccess);
    }

    @Override
    public String toString() {
        return toString2();
    }

    /**
     * Appends AccessCheckResult(sourceUid:..., targetUid:..., hasAccess:...) to sb and returns the
     * same builder.
     */
    @Override
    public AString toAString(AString sb) {
        sb.add("AccessCheckResult(");
        sb.add("sourceUid");
        sb.add(":");
        sb.add(sourceUid);
        sb.add(", ");
        sb.add("targetUid");
        sb.add(":");
        sb.add(targetUid);
        sb.add(", ");
        sb.add("hasAccess");
        sb.add(":");
        sb.add(hasAccess);
        sb.add(')');
        return sb;
    }
}
