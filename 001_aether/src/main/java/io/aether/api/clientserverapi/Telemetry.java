/*
 * Abstract base for telemetry records that are encoded as a one-byte subtype id followed by that
 * subtype's body. META writes the id and then delegates to the body codec. Id 1, TelemetryCPP, is
 * the only id it handles, and any other id is an error on write or a connection drop on read. The
 * base itself has no fields, so its equals, hashCode and string form carry no data.
 */
package io.aether.api.clientserverapi;

import io.aether.net.fastMeta.FastMetaHierarchyType;
import io.aether.net.fastMeta.SecurityConnectionDropException;
import io.aether.utils.AString;
import io.aether.utils.ToString;

public abstract class Telemetry implements ToString, FastMetaHierarchyType {

    @Override
    public int getAetherTypeId() {
        // -1 matches no case in META, so an instance that does not override this id cannot be
        // serialized.
        return -1;
    }

    public abstract int getUtm_id();

    public abstract byte[] getBlob();

    public abstract String getLib_version();

    public abstract String getOs();

    public abstract String getCompiler();

    public static final io.aether.net.fastMeta.FastMetaType<Telemetry> META = new io.aether.net.fastMeta.FastMetaType<Telemetry>() {
        @Override
        public void serialize(io.aether.net.fastMeta.MetaContext context, Telemetry obj, io.aether.utils.dataio.DataOut out) {
            // The id byte is written before the switch, so for an unknown id one byte is already
            // in the output when the exception is thrown.
            out.writeByte(obj.getAetherTypeId());
            switch (obj.getAetherTypeId()) {
                case 1: {
                    // The cast to TelemetryCPP relies on id 1 being reported only by that type.
                    TelemetryCPP.META_BODY.serialize(context, (TelemetryCPP) obj, out);
                    break;
                }
                default: {
                    throw new IllegalStateException("Cannot serialize 'Telemetry' with unknown type id " + obj.getAetherTypeId());
                }
            }

        }

        @Override
        public Telemetry deserialize(io.aether.net.fastMeta.MetaContext context, io.aether.utils.dataio.DataIn in) {
            try {
                // The id is read unsigned, from 0 to 255, so a -1 written as a byte reads back as
                // 255 and is rejected.
                int typeId = in.readUByte();
                switch (typeId) {
                    case 1: {
                        return TelemetryCPP.META_BODY.deserialize(context, in);
                    }
                    default: {
                        throw new IllegalStateException("Bad type id " + typeId + " for type 'Telemetry'");
                    }
                }

            } catch (SecurityConnectionDropException se) {
                // Drop exceptions raised in the body are passed on unchanged; any other failure is
                // wrapped as "Hierarchy error".
                throw se;
            } catch (Exception e) {
                throw new SecurityConnectionDropException("Hierarchy error: " + e.getMessage());
            }
        }
    };

    public Telemetry() {
    }

    /**
     * No fields are compared, so any two Telemetry objects are equal at this level, consistent
     * with the constant hash code below.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || !(o instanceof Telemetry)) {
            return false;
        }
        Telemetry that = (Telemetry) o;
        return true;
    }

    @Override
    public int hashCode() {
        return 0;
    }

    @Override
    public String toString() {
        return toString2();
    }

    @Override
    public AString toAString(AString sb) {
        // Without fields the base renders only "Telemetry()".
        sb.add("Telemetry(");
        sb.add(')');
        return sb;
    }

}
