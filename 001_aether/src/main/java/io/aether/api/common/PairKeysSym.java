/*
 * Holds two KeySymmetric values, one per traffic direction, and serializes them in sequence.
 * META_BODY writes clientToServer and then serverToClient through KeySymmetric.META, and reads
 * them back in that order, so the position on the wire decides which direction a key serves. META
 * adds an outer layer that reports failures as a SecurityConnectionDropException. Neither key may
 * be null. Equality and hashing take the superclass result together with both directional keys.
 */
package io.aether.api.common;

import io.aether.net.fastMeta.FastMetaHierarchyType;
import io.aether.net.fastMeta.FastMetaType;
import io.aether.net.fastMeta.MetaContext;
import io.aether.net.fastMeta.SecurityConnectionDropException;
import io.aether.utils.AString;
import io.aether.utils.ToString;
import io.aether.utils.dataio.DataIn;
import io.aether.utils.dataio.DataOut;

import java.util.Objects;

public class PairKeysSym extends PairKeys implements ToString, FastMetaHierarchyType {
  /**
   * Fixed id reported through FastMetaHierarchyType, distinct among the classes in this set.
   */
  @Override public int getAetherTypeId() { return  4; };

  public static final FastMetaType<PairKeysSym> META_BODY = new FastMetaType<PairKeysSym>() {
    @Override
    public void serialize(MetaContext ctx, PairKeysSym obj, DataOut out) {
      // Unlike the other key pairs, which go through Key.META, this pair goes through
      // KeySymmetric.META. The first value written is always the client-to-server key.
      KeySymmetric.META.serialize(ctx, obj.clientToServer, out);
      KeySymmetric.META.serialize(ctx, obj.serverToClient, out);
    }

    @Override
    public PairKeysSym deserialize(MetaContext ctx, DataIn in) {
      try {
        KeySymmetric clientToServer = KeySymmetric.META.deserialize(ctx, in);
        KeySymmetric serverToClient = KeySymmetric.META.deserialize(ctx, in);
        return new PairKeysSym(clientToServer, serverToClient);
      } catch (Exception e) {
        throw new SecurityConnectionDropException("Body error: " + e.getMessage());
      }
    }
  };

  public static final FastMetaType<PairKeysSym> META = new FastMetaType<PairKeysSym>() {
    @Override
    public void serialize(MetaContext ctx, PairKeysSym obj, DataOut out) {
      META_BODY.serialize(ctx, obj, out);
    }

    @Override
    public PairKeysSym deserialize(MetaContext ctx, DataIn in) {
      try {
        return META_BODY.deserialize(ctx, in);
      } catch (SecurityConnectionDropException se) {
        throw se;
      } catch (Exception e) {
        throw new SecurityConnectionDropException("Hierarchy error: " + e.getMessage());
      }
    }
  };

  protected final KeySymmetric clientToServer;  // idx:0
  protected final KeySymmetric serverToClient;  // idx:1

  public PairKeysSym(KeySymmetric clientToServer, KeySymmetric serverToClient) {
    // Rejects a missing key in either direction before any field is set, so a half-built pair is
    // impossible.
    if (clientToServer == null) throw new NullPointerException("Field 'clientToServer' cannot be null.");
    if (serverToClient == null) throw new NullPointerException("Field 'serverToClient' cannot be null.");
    this.clientToServer = clientToServer;
    this.serverToClient = serverToClient;
  }

  public KeySymmetric getClientToServer() { return clientToServer; }

  public KeySymmetric getServerToClient() { return serverToClient; }

  @Override public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || !(o instanceof PairKeysSym)) return false;
    PairKeysSym that = (PairKeysSym) o;
    // Each direction is compared with its counterpart, so two pairs holding the same keys in
    // swapped directions are not equal.
    return ((super.equals(o))) &&
      ((Objects.equals(this.clientToServer, that.clientToServer))) &&
      ((Objects.equals(this.serverToClient, that.serverToClient)));
  }

  @Override public int hashCode() {
    // Uses the same fields as equals, keeping equal pairs at equal hash codes.
    return Objects.hash(super.hashCode(),
      clientToServer, serverToClient);
  }

  @Override public String toString() { return toString2(); }

  @Override public AString toAString(AString sb) {
    sb.add("PairKeysSym(");
    sb.add("clientToServer:").add(clientToServer).add(", ");
    sb.add("serverToClient:").add(serverToClient);
    sb.add(')');
    return sb;
  }
}
