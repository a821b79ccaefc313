/*
 * Bundles a UUID and a WebRtcSession as the arguments of one message. META_BODY writes the UUID
 * through FastMeta.META_UUID and then the session through WebRtcSession.META, and reads them back
 * in that order before calling the constructor. Errors during reading surface as
 * SecurityConnectionDropException, and META wraps META_BODY for callers. Equality and hashing
 * combine both fields and tolerate a null uid.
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

public class ClientApiSafeSendWebRtcSessionArguments implements ToString {
    /**
     * May be null, because the constructor checks only session.
     */
    protected final UUID uid;
    /**
     * Non-null after construction, and kept as the same reference passed in.
     */
    protected final WebRtcSession session;

    /**
     * Only session is checked. A null session from WebRtcSession.META during deserialization
     * throws here and is converted to a "Body error" connection drop.
     */
    public ClientApiSafeSendWebRtcSessionArguments(UUID uid, WebRtcSession session) {
        if(session == null)
            throw new NullPointerException("Field 'session' cannot be null.");

        this.uid = uid;
        this.session = session;
    }

    public UUID getUid() {
        return uid;
    }

    public WebRtcSession getSession() {
        return session;
    }

    public static final FastMetaType<ClientApiSafeSendWebRtcSessionArguments> META_BODY = new FastMetaType<ClientApiSafeSendWebRtcSessionArguments>() {
        @Override
        public void serialize(MetaContext context, ClientApiSafeSendWebRtcSessionArguments obj, DataOut out) {
            // Field order on the wire is uid and then session. The reader below must match it,
            // since the stream holds no field markers.
            FastMeta.META_UUID.serialize(context, obj.uid, out);
            WebRtcSession.META.serialize(context, obj.session, out);
        }

        @Override
        public ClientApiSafeSendWebRtcSessionArguments deserialize(MetaContext context, DataIn in) {
            try {
                UUID uid = FastMeta.META_UUID.deserialize(context, in);
                // Read only after the UUID has been fully consumed.
                WebRtcSession session = WebRtcSession.META.deserialize(context, in);
                return new ClientApiSafeSendWebRtcSessionArguments(uid, session);
            } catch (Exception e) {
                // Covers failures from either nested reader and from the constructor's null check.
                throw new SecurityConnectionDropException("Body error: " + e.getMessage());
            }
        }
    };

    public static final FastMetaType<ClientApiSafeSendWebRtcSessionArguments> META = new FastMetaType<ClientApiSafeSendWebRtcSessionArguments>() {
        @Override
        public void serialize(MetaContext context, ClientApiSafeSendWebRtcSessionArguments obj, DataOut out) {
            META_BODY.serialize(context, obj, out);
        }

        @Override
        public ClientApiSafeSendWebRtcSessionArguments deserialize(MetaContext context, DataIn in) {
            // A SecurityConnectionDropException is rethrown as is, so a "Body error" message is
            // not wrapped again as "Hierarchy error".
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
        if (o == null || !(o instanceof ClientApiSafeSendWebRtcSessionArguments)) return false;
        ClientApiSafeSendWebRtcSessionArguments that = (ClientApiSafeSendWebRtcSessionArguments) o;
        // Both fields are compared null-safely, so two instances with null uids and equal sessions
        // are equal.
        return Objects.equals(uid, that.uid) && Objects.equals(session, that.session);
    }

    @Override
    public int hashCode() {
        // Objects.hash handles a null uid, keeping the hash consistent with equals.
        return Objects.hash(uid, session);
    }

    @Override
    public String toString() {
        return toString2();
    }

    @Override
    public AString toAString(AString sb) {
        // Renders ClientApiSafeSendWebRtcSessionArguments(uid:…, session:…).
        sb.add("ClientApiSafeSendWebRtcSessionArguments(");
        sb.add("uid:");
        sb.add(uid);
        sb.add(", ");
        sb.add("session:");
        sb.add(session);
        sb.add(')');
        return sb;
    }
}
