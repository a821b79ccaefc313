/*
 * Bundles a UUID and a ClientTiming into one argument record and converts it to and from the
 * fastMeta wire form. META is the entry point: it hands writing to META_BODY and, on reading, lets
 * a SecurityConnectionDropException from META_BODY through unchanged while turning any other
 * failure into one. META_BODY writes uid and then timing, reads them back in that same order, and
 * then calls the constructor, so the constructor's null check on timing also applies to decoded
 * data.
 */
package io.aether.api.clientserverapi;

import io.aether.utils.AString;
import io.aether.utils.ToString;
import io.aether.utils.dataio.DataIn;
import io.aether.utils.dataio.DataOut;

public class ClientApiSafeSendClientTimingArguments implements ToString {
  public static final io.aether.net.fastMeta.FastMetaType<ClientApiSafeSendClientTimingArguments> META_BODY = new io.aether.net.fastMeta.FastMetaType<ClientApiSafeSendClientTimingArguments>() {
    @Override
    public void serialize(io.aether.net.fastMeta.MetaContext context, ClientApiSafeSendClientTimingArguments obj, DataOut out) {
      // The wire order is uid first, then timing. deserialize reads the fields in exactly this
      // order, so reordering only one side breaks decoding.
      io.aether.net.fastMeta.FastMeta.META_UUID.serialize(context, obj.uid, out);
      io.aether.api.clientserverapi.ClientTiming.META.serialize(context, obj.timing, out);
    }

    @Override
    public ClientApiSafeSendClientTimingArguments deserialize(io.aether.net.fastMeta.MetaContext context, DataIn in) {
      try {
        java.util.UUID uid = io.aether.net.fastMeta.FastMeta.META_UUID.deserialize(context, in);
        io.aether.api.clientserverapi.ClientTiming timing = io.aether.api.clientserverapi.ClientTiming.META.deserialize(context, in);
        return new ClientApiSafeSendClientTimingArguments(uid, timing);
      } catch (Exception e) {
        throw new io.aether.net.fastMeta.SecurityConnectionDropException("Body error: " + e.getMessage());
      }
    }
  };
  public static final io.aether.net.fastMeta.FastMetaType<ClientApiSafeSendClientTimingArguments> META = new io.aether.net.fastMeta.FastMetaType<ClientApiSafeSendClientTimingArguments>() {
    @Override
    public void serialize(io.aether.net.fastMeta.MetaContext context, ClientApiSafeSendClientTimingArguments obj, DataOut out) {
      ClientApiSafeSendClientTimingArguments.META_BODY.serialize(context, obj, out);
    }

    @Override
    public ClientApiSafeSendClientTimingArguments deserialize(io.aether.net.fastMeta.MetaContext context, DataIn in) {
      try {
        return ClientApiSafeSendClientTimingArguments.META_BODY.deserialize(context, in);
      } catch (io.aether.net.fastMeta.SecurityConnectionDropException se) {
        throw se;
      } catch (Exception e) {
        throw new io.aether.net.fastMeta.SecurityConnectionDropException("Hierarchy error: " + e.getMessage());
      }
    }
  };


  /**
   * The constructor does not check this field for null; equals and hashCode go through Objects, so
   * a null uid does not throw there.
   */
  protected final java.util.UUID uid;
  protected final io.aether.api.clientserverapi.ClientTiming timing;

  public ClientApiSafeSendClientTimingArguments(java.util.UUID uid, io.aether.api.clientserverapi.ClientTiming timing) {
    if (timing == null)
      throw new NullPointerException("Field 'timing' cannot be null.");
    this.uid = uid;
    this.timing = timing;
  }


  public java.util.UUID getUid() {
    return uid;
  }

  public io.aether.api.clientserverapi.ClientTiming getTiming() {
    return timing;
  }


  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || !(o instanceof ClientApiSafeSendClientTimingArguments)) return false;
    ClientApiSafeSendClientTimingArguments that = (ClientApiSafeSendClientTimingArguments) o;
    // Both fields are compared with their own equals, which matches the two-field hash below, so
    // equal records hash alike.
    return java.util.Objects.equals(this.uid, that.uid)
        && java.util.Objects.equals(this.timing, that.timing);
  }


  @Override
  public int hashCode() {
    return java.util.Objects.hash(uid, timing);
  }

  @Override
  public String toString() {
    return toString2();
  }

  @Override
  public AString toAString(AString sb) {
    // Renders as ClientApiSafeSendClientTimingArguments(uid:..., timing:...), with each value
    // appended by AString.add.
    sb.add("ClientApiSafeSendClientTimingArguments(");
    sb.add("uid:").add(uid);
    sb.add(", ").add("timing:").add(timing);
    return sb.add(')');
  }
}
