/*
 * Argument holder with no fields: both meta types write no bytes and read none, and deserializing
 * simply creates a new instance. META delegates to META_BODY and lets its
 * SecurityConnectionDropException through. It converts any other exception to that type with a
 * "Hierarchy error: " prefix. All instances are interchangeable, and equals and hashCode reflect
 * that.
 */
package io.aether.api.clientserverapi;

import io.aether.net.fastMeta.FastMetaType;
import io.aether.net.fastMeta.MetaContext;
import io.aether.utils.AString;
import io.aether.utils.ToString;
import io.aether.utils.dataio.DataIn;
import io.aether.utils.dataio.DataOut;

public class ServerApiByUidBlockArguments implements ToString {

    public static final FastMetaType<ServerApiByUidBlockArguments> META_BODY = new FastMetaType<>() {

        // Nothing is written, so the body for this type has zero length.
        @Override
        public void serialize(MetaContext serializeContext, ServerApiByUidBlockArguments obj, DataOut out) {
        }

        @Override
        public ServerApiByUidBlockArguments deserialize(MetaContext serializeContext, DataIn in) {
            try {
                // No input is consumed, so the stream position stays where the caller left it.
                return new ServerApiByUidBlockArguments();
            } catch (Exception e) {
                throw new io.aether.net.fastMeta.SecurityConnectionDropException("Body error: " + e.getMessage());
            }
        }
    };
    public static final FastMetaType<ServerApiByUidBlockArguments> META = new FastMetaType<>() {

        @Override
        public void serialize(MetaContext serializeContext, ServerApiByUidBlockArguments obj, DataOut out) {
            META_BODY.serialize(serializeContext, obj, out);
        }

        @Override
        public ServerApiByUidBlockArguments deserialize(MetaContext serializeContext, DataIn in) {
            try {
                return META_BODY.deserialize(serializeContext, in);
            } catch (io.aether.net.fastMeta.SecurityConnectionDropException se) {
                throw se;
            } catch (Exception e) {
                throw new io.aether.net.fastMeta.SecurityConnectionDropException("Hierarchy error: " + e.getMessage());
            }
        }
    };




    // ----- Constructor -----

    public ServerApiByUidBlockArguments() {
    }

    // ----- Standard methods -----

    @Override public boolean equals(Object o) {
        if (this == o) return true;
        // Any other instance of this class counts as equal, since there is no state to compare.
        if (o == null || !(o instanceof ServerApiByUidBlockArguments)) return false;

        ServerApiByUidBlockArguments that = (ServerApiByUidBlockArguments) o;
        return true;
    }

    @Override public int hashCode() {
        // A constant hash keeps hashCode consistent with equals, under which all instances are
        // equal.
        return 0;
    }

    @Override public String toString() { return toString2(); }

    @Override
    public AString toAString(AString sb) {
        sb.add("ServerApiByUidBlockArguments(");

        sb.add(')');
        return sb;
    }

}
