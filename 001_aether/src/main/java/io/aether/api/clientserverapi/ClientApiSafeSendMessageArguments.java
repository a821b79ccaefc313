/*
 * Wraps a single non-null Message as an argument record and converts it to and from the fastMeta
 * wire form. META passes writing straight to META_BODY, which emits only the Message encoding.
 * Reading runs the same path in reverse, and any error surfaces as a
 * SecurityConnectionDropException, either prefixed "Body error: " by META_BODY or "Hierarchy
 * error: " by META.
 */
package io.aether.api.clientserverapi;

import io.aether.utils.AString;
import io.aether.utils.ToString;
import io.aether.utils.dataio.DataIn;
import io.aether.utils.dataio.DataOut;

public class ClientApiSafeSendMessageArguments implements ToString {
  public static final io.aether.net.fastMeta.FastMetaType<ClientApiSafeSendMessageArguments> META_BODY = new io.aether.net.fastMeta.FastMetaType<ClientApiSafeSendMessageArguments>() {
    @Override
    public void serialize(io.aether.net.fastMeta.MetaContext context, ClientApiSafeSendMessageArguments obj, DataOut out) {
      // No framing is added, so the body's bytes are exactly Message.META's encoding of msg.
      io.aether.api.clientserverapi.Message.META.serialize(context, obj.msg, out);
    }

    @Override
    public ClientApiSafeSendMessageArguments deserialize(io.aether.net.fastMeta.MetaContext context, DataIn in) {
      try {
        io.aether.api.clientserverapi.Message msg = io.aether.api.clientserverapi.Message.META.deserialize(context, in);
        return new ClientApiSafeSendMessageArguments(msg);
      } catch (Exception e) {
        throw new io.aether.net.fastMeta.SecurityConnectionDropException("Body error: " + e.getMessage());
      }
    }
  };
  public static final io.aether.net.fastMeta.FastMetaType<ClientApiSafeSendMessageArguments> META = new io.aether.net.fastMeta.FastMetaType<ClientApiSafeSendMessageArguments>() {
    @Override
    public void serialize(io.aether.net.fastMeta.MetaContext context, ClientApiSafeSendMessageArguments obj, DataOut out) {
      ClientApiSafeSendMessageArguments.META_BODY.serialize(context, obj, out);
    }

    @Override
    public ClientApiSafeSendMessageArguments deserialize(io.aether.net.fastMeta.MetaContext context, DataIn in) {
      try {
        return ClientApiSafeSendMessageArguments.META_BODY.deserialize(context, in);
      } catch (io.aether.net.fastMeta.SecurityConnectionDropException se) {
        throw se;
      } catch (Exception e) {
        throw new io.aether.net.fastMeta.SecurityConnectionDropException("Hierarchy error: " + e.getMessage());
      }
    }
  };


  protected final io.aether.api.clientserverapi.Message msg;

  public ClientApiSafeSendMessageArguments(io.aether.api.clientserverapi.Message msg) {
    if (msg == null)
      throw new NullPointerException("Field 'msg' cannot be null.");
    this.msg = msg;
  }


  public io.aether.api.clientserverapi.Message getMsg() {
    return msg;
  }


  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || !(o instanceof ClientApiSafeSendMessageArguments)) return false;
    ClientApiSafeSendMessageArguments that = (ClientApiSafeSendMessageArguments) o;
    // Equality and hash depend only on msg, so they hold as long as Message's own equals and
    // hashCode agree.
    return java.util.Objects.equals(this.msg, that.msg);
  }


  @Override
  public int hashCode() {
    return java.util.Objects.hash(msg);
  }

  @Override
  public String toString() {
    return toString2();
  }

  @Override
  public AString toAString(AString sb) {
    sb.add("ClientApiSafeSendMessageArguments(");
    sb.add("msg:").add(msg);
    return sb.add(')');
  }
}
