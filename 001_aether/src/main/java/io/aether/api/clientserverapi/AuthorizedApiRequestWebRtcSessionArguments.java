/*
 * Holds one UUID and converts it to and from bytes. META_BODY writes and reads just that UUID.
 * META is the entry point: it delegates to META_BODY, lets a SecurityConnectionDropException from
 * the body pass through unchanged, and turns any other decoding exception into one. Equality,
 * hashing and the text form all depend only on uid.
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

public class AuthorizedApiRequestWebRtcSessionArguments implements ToString {

  public static final FastMetaType<AuthorizedApiRequestWebRtcSessionArguments> META_BODY =
      new FastMetaType<AuthorizedApiRequestWebRtcSessionArguments>() {
        @Override
        public void serialize(
            MetaContext context, AuthorizedApiRequestWebRtcSessionArguments obj, DataOut out) {
          FastMeta.META_UUID.serialize(context, obj.uid, out);
        }

        @Override
        public AuthorizedApiRequestWebRtcSessionArguments deserialize(
            MetaContext context, DataIn in) {
          // Any failure while reading the UUID is rethrown as SecurityConnectionDropException with
          // a "Body error: " prefix, so callers of deserialize see a single exception type for a
          // malformed body.
          try {
            UUID uid = FastMeta.META_UUID.deserialize(context, in);
            return new AuthorizedApiRequestWebRtcSessionArguments(uid);
          } catch (Exception e) {
            throw new SecurityConnectionDropException("Body error: " + e.getMessage());
          }
        }
      };
  public static final FastMetaType<AuthorizedApiRequestWebRtcSessionArguments> META =
      new FastMetaType<AuthorizedApiRequestWebRtcSessionArguments>() {
        @Override
        public void serialize(
            MetaContext context, AuthorizedApiRequestWebRtcSessionArguments obj, DataOut out) {
          META_BODY.serialize(context, obj, out);
        }

        @Override
        public AuthorizedApiRequestWebRtcSessionArguments deserialize(MetaContext context, DataIn in) {
          try {
            return META_BODY.deserialize(context, in);
          } catch (SecurityConnectionDropException se) {
            throw se;
          } catch (Exception e) {
            throw new SecurityConnectionDropException("Hierarchy error: " + e.getMessage());
          }
        }
      };

  /**
   * May be null. The constructor does not check it, and equals and hashCode handle null through
   * Objects.
   */
  protected final UUID uid;

  public AuthorizedApiRequestWebRtcSessionArguments(UUID uid) {
    this.uid = uid;
  }

  public UUID getUid() {
    return uid;
  }


  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
      if(o == null || !(o instanceof AuthorizedApiRequestWebRtcSessionArguments) ) return false;
      AuthorizedApiRequestWebRtcSessionArguments that = (AuthorizedApiRequestWebRtcSessionArguments)o;
      return Objects.equals(this.uid, that.uid);}

  @Override
  public int hashCode() {
    return Objects.hash(this.uid);
  }


  @Override
  public String toString() {
    return toString2();
  }
  @Override
  public AString toAString(AString sb) {
    // Appends text such as AuthorizedApiRequestWebRtcSessionArguments(uid:<uuid>) to the caller's
    // builder and returns that same builder for chaining.
    sb.add("AuthorizedApiRequestWebRtcSessionArguments(");
    sb.add("uid:");sb.add(uid);
    sb.add(')');
    return sb;
  }
}
