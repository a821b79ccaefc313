/*
 * Holds the single UUID argument of the getUap call and converts it to and from its wire form.
 * META_BODY encodes the uid through FastMeta.META_UUID. META wraps the body handler and converts
 * other failures into SecurityConnectionDropException, which drops the connection. The value
 * cannot change after construction, and equals, hashCode and toAString depend on the uid alone.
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

import java.util.UUID;

/**
 * Arguments provided with call to {@link AuthorizedApi#getUap(UUID)}.
 */
// [fastMeta]
public class AuthorizedApiGetUapArguments implements ToString {
//@formatter:on

    /**
    * Body type handler. For manual body field handling and pipeline alteration.
    */
    public static final FastMetaType<AuthorizedApiGetUapArguments> META_BODY = new FastMetaType<AuthorizedApiGetUapArguments>() {
        @Override public void serialize(MetaContext context, AuthorizedApiGetUapArguments obj, DataOut out) {
            // The uid is the whole body; deserialize must read it back with the same META_UUID
            // handler so both ends agree on the layout.
            FastMeta.META_UUID.serialize(context, obj.uid, out);
        }

        @Override public AuthorizedApiGetUapArguments deserialize(MetaContext context, DataIn in) {
            // Any exception thrown while reading the uid is rethrown from the catch below as a
            // SecurityConnectionDropException with a 'Body error:' prefix.
            try {
                UUID uid = FastMeta.META_UUID.deserialize(context, in);
                AuthorizedApiGetUapArguments obj = new AuthorizedApiGetUapArguments(uid);
                return obj;
            } catch (Exception e) { // wrap in security exception.
                throw new SecurityConnectionDropException("Body error: " + e.getMessage());
            }
        }
    };

    /**
    * Type handler. Heavy body's and a possible instance.
    */
    public static final FastMetaType<AuthorizedApiGetUapArguments> META = new FastMetaType<AuthorizedApiGetUapArguments>() {
        @Override public void serialize(MetaContext context, AuthorizedApiGetUapArguments obj, DataOut out) {
                META_BODY.serialize(context, obj, out);
        }

        @Override public AuthorizedApiGetUapArguments deserialize(MetaContext context, DataIn in) {

            try {
                return META_BODY.deserialize(context, in);
            } catch (SecurityConnectionDropException se) {
                throw se;
            } catch (Exception e) {
                throw new SecurityConnectionDropException("Hierarchy error: " + e.getMessage());
            }

        }
    };

    protected final UUID uid;


    /**
    * Full constructor with 1 arguments.
    */
    public AuthorizedApiGetUapArguments(final UUID uid) {
        // The uid is stored without a null check; equals and hashCode go through
        // java.util.Objects, which handle a null uid.
        this.uid = uid;
    }
    
    // [getters]
    public UUID getUid() {
        return uid;
    }

    // [/getters]

//[#special-methods]
    @Override public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || !(o instanceof AuthorizedApiGetUapArguments)) {
            return false;
        }
        final AuthorizedApiGetUapArguments that = (AuthorizedApiGetUapArguments) o;
        return java.util.Objects.equals(uid, that.uid);
    }

    @Override
    public int hashCode() {
        // Objects.hash over one value gives 31 plus the uid's hash code, or 31 for a null uid, and
        // so stays consistent with equals.
        return java.util.Objects.hash(uid);
    }

    @Override public String toString() {
        return toString2();
    }

    @Override
    public AString toAString(final AString sb) {
        sb.add("AuthorizedApiGetUapArguments(");
        sb.add("uid:").add(uid);
        sb.add(')');
        return sb;
    }

//[/special-methods]
}
