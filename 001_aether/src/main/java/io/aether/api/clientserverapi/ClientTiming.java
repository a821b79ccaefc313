/*
 * Immutable pair of millisecond deltas, one since the last activity and one until the next ping.
 * Both are encoded as two raw longs, 16 bytes in all, in field order. META delegates to META_BODY
 * and turns decode failures into SecurityConnectionDropException.
 */
package io.aether.api.clientserverapi;

import io.aether.net.fastMeta.FastMetaType;
import io.aether.net.fastMeta.MetaContext;
import io.aether.net.fastMeta.SecurityConnectionDropException;
import io.aether.utils.AString;
import io.aether.utils.ToString;
import io.aether.utils.dataio.DataIn;
import io.aether.utils.dataio.DataOut;

import java.util.Objects;

public class ClientTiming implements ToString {
  

  public final static FastMetaType<ClientTiming> META_BODY = new FastMetaType<>() {
    @Override
    public void serialize(MetaContext ctx, ClientTiming obj, DataOut out) {
      {
        out.writeLong(obj.lastActivityDeltaMs);
      }
      {
        out.writeLong(obj.nextPingDeltaMs);
      }
    }
    
    public ClientTiming deserialize(MetaContext ctx, DataIn in) {
      try {
        // Java evaluates arguments left to right, so the first long read fills
        // lastActivityDeltaMs, matching the write order.
        return new ClientTiming(
          in.readLong(), 
          in.readLong() 
        );
      } catch (Exception e) {
        // A short stream or any other read failure ends up as a connection-drop exception.
        throw new SecurityConnectionDropException("Body error: " + e.getMessage());
      }
    }
  };

  public final static FastMetaType<ClientTiming> META = new FastMetaType<>() {
    @Override
    public void serialize(MetaContext ctx, ClientTiming obj, DataOut out) {
      META_BODY.serialize(ctx, obj, out);
    }
    
    public ClientTiming deserialize(MetaContext ctx, DataIn in) {
      try {
        return META_BODY.deserialize(ctx, in);
      } catch (SecurityConnectionDropException se) {
        // Keeps the body's own message rather than re-wrapping it with the hierarchy prefix.
        throw se;
      } catch (Exception e) {
        throw new SecurityConnectionDropException("Hierarchy error: " + e.getMessage());
      }
    }
  };

  protected final long lastActivityDeltaMs;
  protected final long nextPingDeltaMs;
  
  public ClientTiming(long lastActivityDeltaMs, long nextPingDeltaMs) {
    this.lastActivityDeltaMs = lastActivityDeltaMs;
    this.nextPingDeltaMs = nextPingDeltaMs;
  }
  
  public long getLastActivityDeltaMs() {
    return this.lastActivityDeltaMs;
  }
  
  public long getNextPingDeltaMs() {
    return this.nextPingDeltaMs;
  }
  
  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || !(o instanceof ClientTiming)) return false;
    var that = (ClientTiming) o;
    // The longs are boxed for Objects.equals, so the comparison is by value.
    return Objects.equals(this.lastActivityDeltaMs, that.lastActivityDeltaMs) && Objects.equals(this.nextPingDeltaMs, that.nextPingDeltaMs);
  }
  
  @Override
  public int hashCode() {
    return Objects.hash(lastActivityDeltaMs, nextPingDeltaMs);
  }
  
  @Override
  public String toString() {
    return this.toString2();
  }
  
  public AString toAString(AString sb) {
    sb.add("ClientTiming(");
    sb.add("lastActivityDeltaMs:"); sb.add(this.lastActivityDeltaMs); sb.add(", ");
    sb.add("nextPingDeltaMs:"); sb.add(this.nextPingDeltaMs);
    sb.add(')');
    return sb;
  }
}
