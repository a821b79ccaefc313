/*
 * Holds a private and a public Key as one pair and carries them over a byte stream. Serialization
 * delegates each key to Key.META, private key first and public key second, and reading consumes
 * them in the same order. META wraps META_BODY so that any read failure leaves as a
 * SecurityConnectionDropException. The constructor refuses null keys, and equality and hashing use
 * the superclass result together with both keys.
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

public class PairKeysSign extends PairKeys implements ToString, FastMetaHierarchyType {
  /**
   * Fixed id reported through FastMetaHierarchyType; no other class shown here uses it.
   */
  @Override public int getAetherTypeId() { return  3; };

  public static final FastMetaType<PairKeysSign> META_BODY = new FastMetaType<PairKeysSign>() {
    @Override
    public void serialize(MetaContext ctx, PairKeysSign obj, DataOut out) {
      // The private key must precede the public key, because the reader assigns the first key it
      // decodes to privateKey.
      Key.META.serialize(ctx, obj.privateKey, out);
      Key.META.serialize(ctx, obj.publicKey, out);
    }

    @Override
    public PairKeysSign deserialize(MetaContext ctx, DataIn in) {
      try {
        Key privateKey = Key.META.deserialize(ctx, in);
        Key publicKey = Key.META.deserialize(ctx, in);
        return new PairKeysSign(privateKey, publicKey);
      } catch (Exception e) {
        throw new SecurityConnectionDropException("Body error: " + e.getMessage());
      }
    }
  };

  public static final FastMetaType<PairKeysSign> META = new FastMetaType<PairKeysSign>() {
    @Override
    public void serialize(MetaContext ctx, PairKeysSign obj, DataOut out) {
      META_BODY.serialize(ctx, obj, out);
    }

    @Override
    public PairKeysSign deserialize(MetaContext ctx, DataIn in) {
      try {
        return META_BODY.deserialize(ctx, in);
      } catch (SecurityConnectionDropException se) {
        throw se;
      } catch (Exception e) {
        throw new SecurityConnectionDropException("Hierarchy error: " + e.getMessage());
      }
    }
  };

  protected final Key privateKey;  // idx:0
  protected final Key publicKey;  // idx:1

  public PairKeysSign(Key privateKey, Key publicKey) {
    // Both checks run before assignment, so an object with a missing key is never created.
    if (privateKey == null) throw new NullPointerException("Field 'privateKey' cannot be null.");
    if (publicKey == null) throw new NullPointerException("Field 'publicKey' cannot be null.");
    this.privateKey = privateKey;
    this.publicKey = publicKey;
  }

  public Key getPrivateKey() { return privateKey; }

  public Key getPublicKey() { return publicKey; }

  @Override public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || !(o instanceof PairKeysSign)) return false;
    PairKeysSign that = (PairKeysSign) o;
    // Fields are compared position by position, so swapping the private and public keys gives an
    // unequal pair.
    return ((super.equals(o))) &&
      ((Objects.equals(this.privateKey, that.privateKey))) &&
      ((Objects.equals(this.publicKey, that.publicKey)));
  }

  @Override public int hashCode() {
    return Objects.hash(super.hashCode(),
      privateKey, publicKey);
  }

  @Override public String toString() { return toString2(); }

  @Override public AString toAString(AString sb) {
    sb.add("PairKeysSign(");
    sb.add("privateKey:").add(privateKey).add(", ");
    sb.add("publicKey:").add(publicKey);
    sb.add(')');
    return sb;
  }
}
