/*
 * Immutable log record made of a timestamp, a level, a message and a key-value context. On the
 * wire it is a long, two UTF-8 strings each preceded by a packed byte length, then a packed count
 * followed by the pairs in order. META delegates to META_BODY. Decode failures become
 * SecurityConnectionDropException, with a "Body error" or "Hierarchy error" prefix depending on
 * where they were caught.
 */
package io.aether.api.clientserverapi;

import io.aether.net.fastMeta.FastMeta;
import io.aether.net.fastMeta.DeserializerPackNumber;
import io.aether.net.fastMeta.FastMetaType;
import io.aether.net.fastMeta.MetaContext;
import io.aether.net.fastMeta.SecurityConnectionDropException;
import io.aether.net.fastMeta.SerializerPackNumber;
import io.aether.utils.AString;
import io.aether.utils.ToString;
import io.aether.utils.dataio.DataIn;
import io.aether.utils.dataio.DataOut;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Objects;

public class ClientLogEntry implements ToString {
  

  public final static FastMetaType<ClientLogEntry> META_BODY = new FastMetaType<>() {
    @Override
    public void serialize(MetaContext ctx, ClientLogEntry obj, DataOut out) {
      {
        out.writeLong(obj.timestamp);
      }
      {
        var v = obj.level.getBytes(StandardCharsets.UTF_8);
        // The prefix counts UTF-8 bytes, not characters: "é" is one char but two bytes, so 2 is
        // written.
        SerializerPackNumber.INSTANCE.put(out, v.length);
        out.write(v);
      }
      {
        var v = obj.message.getBytes(StandardCharsets.UTF_8);
        SerializerPackNumber.INSTANCE.put(out, v.length);
        out.write(v);
      }
      {
        SerializerPackNumber.INSTANCE.put(out, obj.context.length);
        for (var v : obj.context) {
          KeyValuePair.META.serialize(ctx, v, out);
        }
      }
    }
    
    public ClientLogEntry deserialize(MetaContext ctx, DataIn in) {
      try {
        var timestamp = in.readLong();
        // The strings are written by hand above but read back through META_STRING.
        var level = FastMeta.META_STRING.deserialize(ctx, in);
        var message = FastMeta.META_STRING.deserialize(ctx, in);
        // The packed count is narrowed to int before it sizes the loop.
        var contextSize = DeserializerPackNumber.INSTANCE.put(in).intValue();
        var contextList = new ArrayList<KeyValuePair>();
        for (int i = 0; i < contextSize; i++) {
          contextList.add(KeyValuePair.META.deserialize(ctx, in));
        }
        var context = contextList.toArray(new KeyValuePair[0]);
        return new ClientLogEntry(timestamp, level, message, context);
      } catch (Exception e) {
        // Any failure, including a stream that ends early, is rethrown with a "Body error" prefix.
        throw new SecurityConnectionDropException("Body error: " + e.getMessage());
      }
    }
  };

  public final static FastMetaType<ClientLogEntry> META = new FastMetaType<>() {
    @Override
    public void serialize(MetaContext ctx, ClientLogEntry obj, DataOut out) {
      META_BODY.serialize(ctx, obj, out);
    }
    
    public ClientLogEntry deserialize(MetaContext ctx, DataIn in) {
      try {
        return META_BODY.deserialize(ctx, in);
      } catch (SecurityConnectionDropException se) {
        throw se;
      } catch (Exception e) {
        throw new SecurityConnectionDropException("Hierarchy error: " + e.getMessage());
      }
    }
  };

  protected final long timestamp;
  protected final String level;
  protected final String message;
  protected final KeyValuePair[] context;
  
  public ClientLogEntry(long timestamp, String level, String message, KeyValuePair[] context) {
    // Only context is null-checked; level and message are stored as given.
    if (context == null) throw new NullPointerException("Field 'context' cannot be null.");
    this.timestamp = timestamp;
    this.level = level;
    this.message = message;
    this.context = context;
  }
  
  public long getTimestamp() {
    return this.timestamp;
  }
  
  public String getLevel() {
    return this.level;
  }
  
  public String getMessage() {
    return this.message;
  }
  
  public KeyValuePair[] getContext() {
    // Returns the internal array itself, so changes through it alter this entry.
    return this.context;
  }
  
  public boolean contextContains(KeyValuePair el) {
    // Linear search using KeyValuePair.equals; returns false when the context is empty.
    return Arrays.asList(context).contains(el);
  }
  
  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || !(o instanceof ClientLogEntry)) return false;
    var that = (ClientLogEntry) o;
    // Arrays.equals compares the context element by element, so two separate arrays with equal
    // pairs match.
    return Objects.equals(this.timestamp, that.timestamp) && Objects.equals(this.level, that.level) && Objects.equals(this.message, that.message) && Arrays.equals(this.context, that.context);
  }
  
  @Override
  public int hashCode() {
    // Hashing the array contents keeps hashCode consistent with the content-based equals.
    return Objects.hash(timestamp, level, message, Arrays.hashCode(context));
  }
  
  @Override
  public String toString() {
    return this.toString2();
  }
  
  public AString toAString(AString sb) {
    sb.add("ClientLogEntry(");
    sb.add("timestamp:"); sb.add(this.timestamp); sb.add(", ");
    sb.add("level:"); sb.add(this.level); sb.add(", ");
    sb.add("message:"); sb.add(this.message); sb.add(", ");
    sb.add("context:"); sb.add(this.context);
    sb.add(')');
    return sb;
  }
}
