/*
 * Holds an array of UUIDAndCloud entries as one argument record and converts it to and from the
 * fastMeta wire form. META_BODY writes a packed count followed by each entry in order, and reads
 * the same layout back into a new array before calling the constructor. META delegates to
 * META_BODY and converts any failure that is not already a SecurityConnectionDropException into
 * one. Contents are compared element by element, and the array is shared with the caller rather
 * than copied.
 */
package io.aether.api.clientserverapi;

import io.aether.utils.AString;
import io.aether.utils.ToString;
import io.aether.utils.dataio.DataIn;
import io.aether.utils.dataio.DataOut;

public class ClientApiSafeSendCloudsArguments implements ToString {
  public static final io.aether.net.fastMeta.FastMetaType<ClientApiSafeSendCloudsArguments> META_BODY = new io.aether.net.fastMeta.FastMetaType<ClientApiSafeSendCloudsArguments>() {
    @Override
    public void serialize(io.aether.net.fastMeta.MetaContext context, ClientApiSafeSendCloudsArguments obj, DataOut out) {
      // The length prefix lets the reader stop after the right number of entries. An empty array
      // is written as a count of 0 with nothing after it.
      io.aether.net.fastMeta.SerializerPackNumber.INSTANCE.put(out, obj.clouds.length);
      for (io.aether.api.common.UUIDAndCloud clouds : obj.clouds)
        io.aether.api.common.UUIDAndCloud.META.serialize(context, clouds, out);
    }

    @Override
    public ClientApiSafeSendCloudsArguments deserialize(io.aether.net.fastMeta.MetaContext context, DataIn in) {
      try {
        int clouds_arraySize = io.aether.net.fastMeta.DeserializerPackNumber.INSTANCE.put(in).intValue();
        // A count that arrives negative is rejected before the loop, and the catch below reports
        // it as "Body error: Negative array size: ...".
        if (clouds_arraySize < 0)
          throw new IllegalArgumentException("Negative array size: " + clouds_arraySize);
        // Entries are collected one by one and only then copied into an array whose length equals
        // the number actually decoded.
        java.util.List<io.aether.api.common.UUIDAndCloud> clouds_list = new java.util.ArrayList<>();
        for (int clouds_i = 0; clouds_i < clouds_arraySize; clouds_i++)
          clouds_list.add(io.aether.api.common.UUIDAndCloud.META.deserialize(context, in));
        io.aether.api.common.UUIDAndCloud[] clouds = clouds_list.toArray(new io.aether.api.common.UUIDAndCloud[0]);
        return new ClientApiSafeSendCloudsArguments(clouds);
      } catch (Exception e) {
        throw new io.aether.net.fastMeta.SecurityConnectionDropException("Body error: " + e.getMessage());
      }
    }
  };
  public static final io.aether.net.fastMeta.FastMetaType<ClientApiSafeSendCloudsArguments> META = new io.aether.net.fastMeta.FastMetaType<ClientApiSafeSendCloudsArguments>() {
    @Override
    public void serialize(io.aether.net.fastMeta.MetaContext context, ClientApiSafeSendCloudsArguments obj, DataOut out) {
      ClientApiSafeSendCloudsArguments.META_BODY.serialize(context, obj, out);
    }

    @Override
    public ClientApiSafeSendCloudsArguments deserialize(io.aether.net.fastMeta.MetaContext context, DataIn in) {
      try {
        return ClientApiSafeSendCloudsArguments.META_BODY.deserialize(context, in);
      } catch (io.aether.net.fastMeta.SecurityConnectionDropException se) {
        throw se;
      } catch (Exception e) {
        throw new io.aether.net.fastMeta.SecurityConnectionDropException("Hierarchy error: " + e.getMessage());
      }
    }
  };


  protected final io.aether.api.common.UUIDAndCloud[] clouds;

  public ClientApiSafeSendCloudsArguments(io.aether.api.common.UUIDAndCloud[] clouds) {
    if (clouds == null)
      throw new NullPointerException("Field 'clouds' cannot be null.");
    // The reference is kept as is, so callers that still hold the array can change what this
    // record contains.
    this.clouds = clouds;
  }


  public io.aether.api.common.UUIDAndCloud[] getClouds() {
    return clouds;
  }

  public boolean cloudsContains(io.aether.api.common.UUIDAndCloud el) {
    // Scans linearly using each element's equals, so the cost grows with the array length.
    return java.util.Arrays.asList(clouds).contains(el);
  }


  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || !(o instanceof ClientApiSafeSendCloudsArguments)) return false;
    ClientApiSafeSendCloudsArguments that = (ClientApiSafeSendCloudsArguments) o;
    return java.util.Arrays.equals(this.clouds, that.clouds);
  }


  @Override
  public int hashCode() {
    // Consistent with Arrays.equals: the result is 31 + Arrays.hashCode(clouds), so equal contents
    // give equal hashes.
    return java.util.Objects.hash(java.util.Arrays.hashCode(clouds));
  }

  @Override
  public String toString() {
    return toString2();
  }

  @Override
  public AString toAString(AString sb) {
    sb.add("ClientApiSafeSendCloudsArguments(");
    sb.add("clouds:").add(clouds);
    return sb.add(')');
  }
}
