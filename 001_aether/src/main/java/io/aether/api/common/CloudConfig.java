/*
 * Carries a configuration for one subject, made of its UUID, a version number and a Cloud value,
 * and moves it through the binary stream. META_BODY writes the UUID, then the version as a long,
 * then the Cloud through Cloud.META, and reads them back in that order. META adds the outer layer
 * that turns other exceptions into SecurityConnectionDropException. The constructor requires only
 * cloud, and equality covers all three fields.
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

public class CloudConfig implements ToString {
    // <editor-fold defaultstate="collapsed" desc="Standard methods: constructors, getters and toString">
    public static final FastMetaType<CloudConfig> META_BODY = new FastMetaType<CloudConfig>() {
        // The order is UUID, version, cloud. deserialize depends on the same order, because the
        // cloud's packed element count follows directly after the version.
        public void serialize(MetaContext context, CloudConfig obj, DataOut out) {
            FastMeta.META_UUID.serialize(context, obj.subjectUid, out);
            out.writeLong(obj.configVersion);
            Cloud.META.serialize(context, obj.cloud, out);
        }

        public CloudConfig deserialize(MetaContext context, DataIn in) {
            // Any Exception from these reads or from the constructor, such as its
            // NullPointerException for a missing cloud, leaves as a
            // SecurityConnectionDropException prefixed "Body error: ".
            try {
                UUID subjectUid                 = FastMeta.META_UUID              .deserialize(context, in);
                long configVersion              = in.readLong();
                Cloud cloud                     = Cloud.META                      .deserialize(context, in);

                return new CloudConfig(
                    subjectUid,
                    configVersion,
                    cloud
                );
            } catch(Exception e) { throw new SecurityConnectionDropException("Body error: " + e.getMessage()); }
        }
    };
    public static final FastMetaType<CloudConfig> META = new FastMetaType<CloudConfig>() {
        public void serialize(MetaContext context, CloudConfig obj, DataOut out) {
            META_BODY.serialize(context, obj, out);
        }
        // Rethrows drop exceptions from the body untouched and wraps any other Exception with a
        // "Hierarchy error: " message, so callers handle a single exception type.
        public CloudConfig deserialize(MetaContext context, DataIn in) {
            try { return META_BODY.deserialize(context, in); }
            catch(SecurityConnectionDropException se) { throw se; }
            catch(Exception e) { throw new SecurityConnectionDropException("Hierarchy error: " + e.getMessage()); }
        }
    };

    protected final UUID     subjectUid;
    protected final long     configVersion;
    protected final Cloud     cloud;

    public CloudConfig(
        UUID subjectUid,
        long configVersion,
        Cloud cloud
    ) {
        // Only cloud is checked. subjectUid may be null, and configVersion, being a primitive, can
        // take any long value, including zero or negative ones.
        if(cloud == null) throw new NullPointerException("Field 'cloud' cannot be null.");

        this.subjectUid     = subjectUid;
        this.configVersion     = configVersion;
        this.cloud     = cloud;
    }

    public UUID getSubjectUid()     {
        return subjectUid;
    }
    /**
    * This method returns required field
    */
    public long getConfigVersion()     {
        return configVersion;
    }
    /**
    * This method returns required field
    */
    public Cloud getCloud()     {
        return cloud;
    }

    /**
     * Cloud equality compares array contents, so two configs built from separate but equal short
     * arrays are equal.
     */
    @Override public boolean equals(Object o) {
        if(this == o) return true;
        if(o == null || (o instanceof CloudConfig) == false) return false;
        CloudConfig that = (CloudConfig) o;
        return true
            && Objects.equals(subjectUid    , that.subjectUid    )
            && Objects.equals(configVersion    , that.configVersion    )
            && Objects.equals(cloud    , that.cloud    );
    }

    @Override public int hashCode() {
        return Objects.hash(
            subjectUid    ,
            configVersion    ,
            cloud    );
    }
    @Override public String toString() {
        return toString2();
    }

    @Override public AString toAString(AString sb) {
        sb.add("CloudConfig(");
        sb.add("subjectUid").add(':').add(subjectUid).add(", ");
        sb.add("configVersion").add(':').add(configVersion).add(", ");
        sb.add("cloud").add(':').add(cloud);
        sb.add(')');
        return sb;
    }

    // </editor-fold>
}
