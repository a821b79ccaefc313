/*
 * Wraps a single non-null UUIDAndCloud as an argument record and converts it to and from the
 * fastMeta wire form. META hands writing to META_BODY, which emits only the UUIDAndCloud encoding.
 * On reading, META_BODY decodes that value and builds the record, and META lets
 * SecurityConnectionDropException through while wrapping anything else.
 */
package io.aether.api.clientserverapi;

import io.aether.utils.AString;
import io.aether.utils.ToString;
import io.aether.utils.dataio.DataIn;
import io.aether.utils.dataio.DataOut;

public class ClientApiSafeSendCloudArguments implements ToString {
  public static final io.aether.net.fastMeta.FastMetaType<ClientApiSafeSendCloudArguments> META_BODY = new io.aether.net.fastMeta.FastMetaType<ClientApiSafeSendCloudArguments>() {
    @Override
    public void serialize(io.aether.net.fastMeta.MetaContext context, ClientApiSafeSendCloudArguments obj, DataOut out) {
      // The body adds no tag or length of its own, so the bytes written are exactly those produced
      // by UUIDAndCloud.META.
      io.aether.api.common.UUIDAndCloud.META.serialize(context, obj.uidAndCloud, out);
    }

    @Override
    public ClientApiSafeSendCloudArguments deserialize(io.aether.net.fastMeta.MetaContext context, DataIn in) {
      try {
        io.aether.api.common.UUIDAndCloud uidAndCloud = io.aether.api.common.UUIDAndCloud.META.deserialize(context, in);
        return new ClientApiSafeSendCloudArguments(uidAndCloud);
      } catch (Exception e) {
        throw new io.aether.net.fastMeta.SecurityConnectionDropException("Body error: " + e.getMessage());
      }
    }
  };
  public static final io.aether.net.fastMeta.FastMetaType<ClientApiSafeSendCloudArguments> META = new io.aether.net.fastMeta.FastMetaType<ClientApiSafeSendCloudArguments>() {
    @Override
    public void serialize(io.aether.net.fastMeta.MetaContext context, ClientApiSafeSendCloudArguments obj, DataOut out) {
      ClientApiSafeSendCloudArguments.META_BODY.serialize(context, obj, out);
    }

    @Override
    public ClientApiSafeSendCloudArguments deserialize(io.aether.net.fastMeta.MetaContext context, DataIn in) {
      try {
        return ClientApiSafeSendCloudArguments.META_BODY.deserialize(context, in);
      } catch (io.aether.net.fastMeta.SecurityConnectionDropException se) {
        throw se;
      } catch (Exception e) {
        throw new io.aether.net.fastMeta.SecurityConnectionDropException("Hierarchy error: " + e.getMessage());
      }
    }
  };


  protected final io.aether.api.common.UUIDAndCloud uidAndCloud;

  public ClientApiSafeSendCloudArguments(io.aether.api.common.UUIDAndCloud uidAndCloud) {
    if (uidAndCloud == null)
      throw new NullPointerException("Field 'uidAndCloud' cannot be null.");
    this.uidAndCloud = uidAndCloud;
  }


  public io.aether.api.common.UUIDAndCloud getUidAndCloud() {
    return uidAndCloud;
  }


  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || !(o instanceof ClientApiSafeSendCloudArguments)) return false;
    ClientApiSafeSendCloudArguments that = (ClientApiSafeSendCloudArguments) o;
    // Equality and hash depend only on uidAndCloud, so two records holding equal values behave as
    // the same key in hash-based collections.
    return java.util.Objects.equals(this.uidAndCloud, that.uidAndCloud);
  }


  @Override
  public int hashCode() {
    return java.util.Objects.hash(uidAndCloud);
  }

  @Override
  public String toString() {
    return toString2();
  }

  @Override
  public AString toAString(AString sb) {
    sb.add("ClientApiSafeSendCloudArguments(");
    sb.add("uidAndCloud:").add(uidAndCloud);
    return sb.add(')');
  }
}
