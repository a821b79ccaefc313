/*
 * Carries the single WebRtcSession argument of publishWebRtcSession and encodes it for the wire.
 * META_BODY hands the whole session to WebRtcSession.META in both directions, so this type adds no
 * bytes of its own. META delegates to the body handler and converts other failures into
 * SecurityConnectionDropException, which drops the connection. The session is required and defines
 * equality and hashing.
 */
package io.aether.api.clientserverapi;

import io.aether.net.fastMeta.FastMetaType;
import io.aether.net.fastMeta.MetaContext;
import io.aether.net.fastMeta.SecurityConnectionDropException;
import io.aether.utils.AString;
import io.aether.utils.ToString;
import io.aether.utils.dataio.DataIn;
import io.aether.utils.dataio.DataOut;

/**
 * Arguments provided with call to
 * {@link AuthorizedApi#publishWebRtcSession(WebRtcSession)}.
 */
// [fastMeta]
public class AuthorizedApiPublishWebRtcSessionArguments implements ToString {
//@formatter:on

    /**
    * Body type handler. For manual body field handling and pipeline alteration.
    */
    public static final FastMetaType<AuthorizedApiPublishWebRtcSessionArguments> META_BODY = new FastMetaType<AuthorizedApiPublishWebRtcSessionArguments>() {
        @Override public void serialize(MetaContext context, AuthorizedApiPublishWebRtcSessionArguments obj, DataOut out) {
            // The encoding belongs entirely to the nested handler, so any change to
            // WebRtcSession.META changes the layout of this body too.
            WebRtcSession.META.serialize(context, obj.session, out);
        }

        @Override public AuthorizedApiPublishWebRtcSessionArguments deserialize(MetaContext context, DataIn in) {
            try {
                // The nested handler may throw, or it may yield a null session that the
                // constructor then rejects with NullPointerException. In either case the catch
                // below converts the failure into a 'Body error:' connection drop.
                WebRtcSession session = WebRtcSession.META.deserialize(context, in);
                AuthorizedApiPublishWebRtcSessionArguments obj = new AuthorizedApiPublishWebRtcSessionArguments(session);
                return obj;
            } catch (Exception e) { // wrap in security exception.
                throw new SecurityConnectionDropException("Body error: " + e.getMessage());
            }
        }
    };

    /**
    * Type handler. Heavy body's and a possible instance.
    */
    public static final FastMetaType<AuthorizedApiPublishWebRtcSessionArguments> META = new FastMetaType<AuthorizedApiPublishWebRtcSessionArguments>() {
        @Override public void serialize(MetaContext context, AuthorizedApiPublishWebRtcSessionArguments obj, DataOut out) {
                META_BODY.serialize(context, obj, out);
        }

        @Override public AuthorizedApiPublishWebRtcSessionArguments deserialize(MetaContext context, DataIn in) {

            try {
                // A SecurityConnectionDropException from the body or the nested session handler
                // passes through; any other exception becomes a 'Hierarchy error:' drop.
                return META_BODY.deserialize(context, in);
            } catch (SecurityConnectionDropException se) {
                throw se;
            } catch (Exception e) {
                throw new SecurityConnectionDropException("Hierarchy error: " + e.getMessage());
            }

        }
    };

    protected final WebRtcSession session;


    /**
    * Full constructor with 1 arguments.
    */
    public AuthorizedApiPublishWebRtcSessionArguments(final WebRtcSession session) {
        // Null is rejected so that serialize always has a session to pass to WebRtcSession.META.
        if (session == null) throw new NullPointerException("Field 'session' cannot be null.");
        this.session = session;
    }
    
    // [getters]
    /**
     * The web rtc session being published.
     */
    public WebRtcSession getSession() {
        return session;
    }

    // [/getters]

//[#special-methods]
    @Override public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || !(o instanceof AuthorizedApiPublishWebRtcSessionArguments)) {
            return false;
        }
        final AuthorizedApiPublishWebRtcSessionArguments that = (AuthorizedApiPublishWebRtcSessionArguments) o;
        // Equality is whatever WebRtcSession.equals defines, and hashCode below relies on
        // WebRtcSession.hashCode being consistent with it.
        return java.util.Objects.equals(session, that.session);
    }

    @Override
    public int hashCode() {
        return java.util.Objects.hash(session);
    }

    @Override public String toString() {
        return toString2();
    }

    @Override
    public AString toAString(final AString sb) {
        sb.add("AuthorizedApiPublishWebRtcSessionArguments(");
        sb.add("session:").add(session);
        sb.add(')');
        return sb;
    }

//[/special-methods]
}
