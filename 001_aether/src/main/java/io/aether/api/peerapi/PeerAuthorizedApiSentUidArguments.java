/*
 * Carries the arguments of a call that has none, so its wire body is empty: META_BODY writes and
 * reads zero bytes, and META delegates to META_BODY. META passes SecurityConnectionDropException
 * through and wraps any other exception in one. Every instance equals every other, and all of them
 * share hash code 0.
 */
package io.aether.api.peerapi;

import io.aether.net.fastMeta.FastMetaType;
import io.aether.net.fastMeta.MetaContext;
import io.aether.net.fastMeta.SecurityConnectionDropException;
import io.aether.utils.AString;
import io.aether.utils.ToString;
import io.aether.utils.dataio.DataIn;
import io.aether.utils.dataio.DataOut;

public class PeerAuthorizedApiSentUidArguments implements ToString {
    /**
     * Fast-meta type for PeerAuthorizedApiSentUidArguments
     */
    public static final FastMetaType<PeerAuthorizedApiSentUidArguments> META_BODY = new FastMetaType<PeerAuthorizedApiSentUidArguments>() {
        // Writes nothing: the encoded form is zero bytes, so the output position does not move.
        @Override
        public void serialize(MetaContext serializeContext, PeerAuthorizedApiSentUidArguments obj, DataOut out) {
        }

        // Consumes no input and returns a new instance. Any exception raised here would be
        // reported as a SecurityConnectionDropException with a Body error message.
        @Override
        public PeerAuthorizedApiSentUidArguments deserialize(MetaContext serializeContext, DataIn in) {
            try {
                return new PeerAuthorizedApiSentUidArguments();
            } catch (Exception e) {
                throw new SecurityConnectionDropException("Body error: " + e.getMessage());
            }
        }
    };
    /**
     * Fast-meta type for PeerAuthorizedApiSentUidArguments
     */
    public static final FastMetaType<PeerAuthorizedApiSentUidArguments> META = new FastMetaType<PeerAuthorizedApiSentUidArguments>() {
        @Override
        public void serialize(MetaContext serializeContext, PeerAuthorizedApiSentUidArguments obj, DataOut out) {
            META_BODY.serialize(serializeContext, obj, out);
        }

        // Connection-drop exceptions from the body are rethrown unchanged, so their Body error
        // message is not wrapped a second time. Any other exception becomes a Hierarchy error.
        @Override
        public PeerAuthorizedApiSentUidArguments deserialize(MetaContext serializeContext, DataIn in) {
            try {
                return META_BODY.deserialize(serializeContext, in);
            } catch (SecurityConnectionDropException se) {
                throw se;
            } catch (Exception e) {
                throw new SecurityConnectionDropException("Hierarchy error: " + e.getMessage());
            }
        }
    };

    /**
     * With no fields to compare, any two instances are equal, which agrees with the constant hash
     * code below.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || !(o instanceof PeerAuthorizedApiSentUidArguments)) return false;
        final PeerAuthorizedApiSentUidArguments that = (PeerAuthorizedApiSentUidArguments) o;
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

    /**
     * Produces the class name followed by empty parentheses, since there are no fields to list.
     */
    @Override
    public AString toAString(AString sb) {
        sb.add("PeerAuthorizedApiSentUidArguments(");
        sb.add(')');
        return sb;
    }
}
