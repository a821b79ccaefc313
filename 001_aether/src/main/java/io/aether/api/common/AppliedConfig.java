/*
 * Pairs a subject UUID with a configuration version number and moves the pair through the binary
 * stream. META_BODY writes the UUID through FastMeta.META_UUID, then the version as a long, and
 * reads them back in the same order. META adds the outer error wrapping used by the sibling
 * message types. Objects are immutable and compare by both values.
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

public class AppliedConfig implements ToString {
    // <editor-fold defaultstate="collapsed" desc="Standard methods: constructors, getters and toString">
    public static final FastMetaType<AppliedConfig> META_BODY = new FastMetaType<AppliedConfig>() {
        // The UUID must come before the version, as in deserialize, because the stream has no
        // field markers to realign a mismatch.
        public void serialize(MetaContext context, AppliedConfig obj, DataOut out) {
            FastMeta.META_UUID.serialize(context, obj.subjectUid, out);
            out.writeLong(obj.configVersion);
        }

        public AppliedConfig deserialize(MetaContext context, DataIn in) {
            // The constructor checks nothing, so only the two reads can fail here. Such a failure
            // is rethrown as a SecurityConnectionDropException prefixed "Body error: ".
            try {
                UUID subjectUid                 = FastMeta.META_UUID              .deserialize(context, in);
                long configVersion              = in.readLong();

                return new AppliedConfig(
                    subjectUid,
                    configVersion
                );
            } catch(Exception e) { throw  new SecurityConnectionDropException("Body error: " + e.getMessage()); }
        }
    };
    public static final FastMetaType<AppliedConfig> META = new FastMetaType<AppliedConfig>() {
        public void serialize(MetaContext context, AppliedConfig obj, DataOut out) {
            META_BODY.serialize(context, obj, out);
        }
        // A SecurityConnectionDropException from the body passes through unchanged, and any other
        // Exception becomes one with a "Hierarchy error: " message.
        public AppliedConfig deserialize(MetaContext context, DataIn in) {
            try { return META_BODY.deserialize(context, in); }
            catch(SecurityConnectionDropException se) { throw  se; }
            catch(Exception e) { throw  new SecurityConnectionDropException("Hierarchy error: " + e.getMessage()); }
        }
    };

    protected final UUID     subjectUid;
    protected final long     configVersion;

    /**
     * Neither argument is checked, so subjectUid may be null, in which case getSubjectUid returns
     * null. configVersion accepts any long, including zero and negative values.
     */
    public AppliedConfig(
        UUID subjectUid,
        long configVersion
    ) {
        this.subjectUid     = subjectUid;
        this.configVersion     = configVersion;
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
     * Objects.equals boxes configVersion but still compares the numeric values. Two objects are
     * therefore equal when their UUIDs are equal or both null and their versions match.
     */
    @Override public boolean equals(Object o) {
        if(this == o) return true;
        if(o == null || (o instanceof AppliedConfig) == false) return false;
        AppliedConfig that = (AppliedConfig) o;
        return true
            && Objects.equals(subjectUid    , that.subjectUid    )
            && Objects.equals(configVersion    , that.configVersion    );
    }

    @Override public int hashCode() {
        return Objects.hash(
            subjectUid    ,
            configVersion    );
    }
    @Override public String toString() {
        return toString2();
    }

    @Override public AString toAString(AString sb) {
        sb.add("AppliedConfig(");
        sb.add("subjectUid").add(':').add(subjectUid).add(", ");
        sb.add("configVersion").add(':').add(configVersion);
        sb.add(')');
        return sb;
    }

    // </editor-fold>
}
