/*
 * Immutable result holding an alias UUID, a uid UUID and a Cloud, encoded in that order with the
 * shared UUID and Cloud codecs. META delegates to META_BODY. Any decode failure is rethrown as
 * SecurityConnectionDropException, and the body's exception passes through unchanged.
 */
package io.aether.api.clientserverapi;

import io.aether.api.common.Cloud;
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

public class FinishResult implements ToString {
  

  public final static FastMetaType<FinishResult> META_BODY = new FastMetaType<>() {
    @Override
    public void serialize(MetaContext ctx, FinishResult obj, DataOut out) {
      {
        FastMeta.META_UUID.serialize(ctx, obj.alias, out);
      }
      {
        FastMeta.META_UUID.serialize(ctx, obj.uid, out);
      }
      {
        Cloud.META.serialize(ctx, obj.cloud, out);
      }
    }
    
    public FinishResult deserialize(MetaContext ctx, DataIn in) {
      try {
        // Arguments are evaluated left to right, so the first UUID read becomes alias and the
        // second uid, as written.
        return new FinishResult(
          FastMeta.META_UUID.deserialize(ctx, in), 
          FastMeta.META_UUID.deserialize(ctx, in), 
          Cloud.META.deserialize(ctx, in) 
        );
      } catch (Exception e) {
        // Errors from the UUID or Cloud codecs are flattened into a single "Body error" message
        // here.
        throw new SecurityConnectionDropException("Body error: " + e.getMessage());
      }
    }
  };

  public final static FastMetaType<FinishResult> META = new FastMetaType<>() {
    @Override
    public void serialize(MetaContext ctx, FinishResult obj, DataOut out) {
      META_BODY.serialize(ctx, obj, out);
    }
    
    public FinishResult deserialize(MetaContext ctx, DataIn in) {
      try {
        return META_BODY.deserialize(ctx, in);
      } catch (SecurityConnectionDropException se) {
        throw se;
      } catch (Exception e) {
        throw new SecurityConnectionDropException("Hierarchy error: " + e.getMessage());
      }
    }
  };

  protected final UUID alias;
  protected final UUID uid;
  protected final Cloud cloud;
  
  public FinishResult(UUID alias, UUID uid, Cloud cloud) {
    // Only cloud is null-checked; alias and uid are stored as given.
    if (cloud == null) throw new NullPointerException("Field 'cloud' cannot be null.");
    this.alias = alias;
    this.uid = uid;
    this.cloud = cloud;
  }
  
  public UUID getAlias() {
    return this.alias;
  }
  
  public UUID getUid() {
    return this.uid;
  }
  
  public Cloud getCloud() {
    return this.cloud;
  }
  
  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || !(o instanceof FinishResult)) return false;
    var that = (FinishResult) o;
    // Equality needs all three fields to match, and Cloud is compared through its own equals.
    return Objects.equals(this.alias, that.alias) && Objects.equals(this.uid, that.uid) && Objects.equals(this.cloud, that.cloud);
  }
  
  @Override
  public int hashCode() {
    // Uses the same three fields as equals, so equal results hash alike.
    return Objects.hash(alias, uid, cloud);
  }
  
  @Override
  public String toString() {
    return this.toString2();
  }
  
  public AString toAString(AString sb) {
    sb.add("FinishResult(");
    sb.add("alias:"); sb.add(this.alias); sb.add(", ");
    sb.add("uid:"); sb.add(this.uid); sb.add(", ");
    sb.add("cloud:"); sb.add(this.cloud);
    sb.add(')');
    return sb;
  }
}
