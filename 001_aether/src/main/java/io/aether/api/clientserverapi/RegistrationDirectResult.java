/*
 * Immutable value holding an alias UUID, a uid UUID and a Cloud, with a pair of binary codecs.
 * META_BODY writes alias, then uid, then the Cloud through Cloud.META, and reads them in the same
 * order. META wraps META_BODY so that callers see only SecurityConnectionDropException on decode
 * failure. Equality, hashing and text output cover all three fields.
 */
package io.aether.api.clientserverapi;

import io.aether.api.common.Cloud;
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

public class RegistrationDirectResult implements ToString {

    public final static FastMetaType<RegistrationDirectResult> META_BODY = new FastMetaType<RegistrationDirectResult>() {
        @Override
        public void serialize(MetaContext context, RegistrationDirectResult obj, DataOut out) {
            // Both UUIDs have the same type, so swapping these two lines would neither fail to
            // compile nor fail to decode. It would silently exchange alias and uid on the
            // receiving side.
            FastMeta.META_UUID.serialize(context, obj.alias, out);
            FastMeta.META_UUID.serialize(context, obj.uid, out);
            Cloud.META.serialize(context, obj.cloud, out);
        }

        @Override
        public RegistrationDirectResult deserialize(MetaContext context, DataIn in) {
            try {
                final UUID alias = FastMeta.META_UUID.deserialize(context, in);
                final UUID uid = FastMeta.META_UUID.deserialize(context, in);
                // A failure inside Cloud.META, even one that is already a
                // SecurityConnectionDropException, is caught below and rewrapped with the "Body
                // error: " prefix.
                final Cloud cloud = Cloud.META.deserialize(context, in);
                return new RegistrationDirectResult(alias, uid, cloud);

            } catch (Exception e) {
                throw new SecurityConnectionDropException("Body error: " + e.getMessage());
            }
        }
    };

    public final static FastMetaType<RegistrationDirectResult> META = new FastMetaType<RegistrationDirectResult>() {
        @Override
        public void serialize(MetaContext context, RegistrationDirectResult obj, DataOut out) {
            META_BODY.serialize(context, obj, out);
        }

        @Override
        public RegistrationDirectResult deserialize(MetaContext context, DataIn in) {
            try {
                return META_BODY.deserialize(context, in);

            } catch (SecurityConnectionDropException se) {
                // Rethrown unchanged so that body errors are not prefixed twice.
                throw se;

            } catch (Exception e) {
                throw new SecurityConnectionDropException("Hierarchy error: " + e.getMessage());
            }
        }
    };

    protected final UUID alias;
    protected final UUID uid;
    protected final Cloud cloud;

    /**
     * Only cloud is required; alias and uid may be null.
     */
    public RegistrationDirectResult(UUID alias, UUID uid, Cloud cloud) {
        if(cloud == null) {
            throw new NullPointerException("Field 'cloud' cannot be null.");
        }
        this.alias = alias;
        this.uid = uid;
        this.cloud = cloud;
    }

    public UUID getAlias() {
        return this.alias;
    }

    public UUID getUid() {
        return this.uid;
    }

    public Cloud getCloud() {
        return this.cloud;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // The instanceof test also admits subclasses, so equality rests on the three fields alone.
        if (o == null || !(o instanceof RegistrationDirectResult)) return false;

        RegistrationDirectResult that = (RegistrationDirectResult) o;
        return Objects.equals(this.alias, that.alias)
            && Objects.equals(this.uid, that.uid)
            && Objects.equals(this.cloud, that.cloud);
    }

    @Override
    public int hashCode() {
        // Hashes the same three fields that equals compares, which keeps the two consistent.
        return Objects.hash(alias, uid, cloud);
    }

    @Override
    public String toString() {
        return toString2();
    }

    @Override
    public AString toAString(AString sb) {
        // Produces text such as RegistrationDirectResult(alias:..., uid:..., cloud:...).
        sb.add(RegistrationDirectResult.class.getSimpleName()).add('(');
        sb.add("alias").add(':').add(this.alias).add(", ");
        sb.add("uid").add(':').add(this.uid).add(", ");
        sb.add("cloud").add(':').add(this.cloud);
        return sb.add(')');
    }
}
