/*
 * Holds an array of CloudConfig values as one argument record and converts it to and from the
 * fastMeta wire form. META_BODY writes a packed element count followed by each CloudConfig in
 * array order. On reading, it takes the count, rejects a negative one, decodes that many elements
 * into a list and builds the record from the resulting array. META wraps META_BODY, passing
 * SecurityConnectionDropException through and wrapping other failures. The array is held by
 * reference, so equality and hashing follow its current contents.
 */
package io.aether.api.clientserverapi;

import io.aether.utils.AString;
import io.aether.utils.ToString;
import io.aether.utils.dataio.DataIn;
import io.aether.utils.dataio.DataOut;

public class ClientApiSafeSendCloudConfigsArguments implements ToString {
  public static final io.aether.net.fastMeta.FastMetaType<ClientApiSafeSendCloudConfigsArguments> META_BODY = new io.aether.net.fastMeta.FastMetaType<ClientApiSafeSendCloudConfigsArguments>() {
    @Override
    public void serialize(io.aether.net.fastMeta.MetaContext context, ClientApiSafeSendCloudConfigsArguments obj, DataOut out) {
      // The count comes first so the reader knows how many elements follow. For three configs the
      // stream is the packed number 3, then three CloudConfig encodings.
      io.aether.net.fastMeta.SerializerPackNumber.INSTANCE.put(out, obj.configs.length);
      for (io.aether.api.common.CloudConfig configs : obj.configs)
        io.aether.api.common.CloudConfig.META.serialize(context, configs, out);
    }

    @Override
    public ClientApiSafeSendCloudConfigsArguments deserialize(io.aether.net.fastMeta.MetaContext context, DataIn in) {
      try {
        int configs_arraySize = io.aether.net.fastMeta.DeserializerPackNumber.INSTANCE.put(in).intValue();
        // A negative count read from the stream raises an exception here, which the catch below
        // turns into a connection-drop exception.
        if (configs_arraySize < 0)
          throw new IllegalArgumentException("Negative array size: " + configs_arraySize);
        // The list grows as elements are decoded, so no array of the declared size is allocated
        // before the elements have been read.
        java.util.List<io.aether.api.common.CloudConfig> configs_list = new java.util.ArrayList<>();
        for (int configs_i = 0; configs_i < configs_arraySize; configs_i++)
          configs_list.add(io.aether.api.common.CloudConfig.META.deserialize(context, in));
        io.aether.api.common.CloudConfig[] configs = configs_list.toArray(new io.aether.api.common.CloudConfig[0]);
        return new ClientApiSafeSendCloudConfigsArguments(configs);
      } catch (Exception e) {
        throw new io.aether.net.fastMeta.SecurityConnectionDropException("Body error: " + e.getMessage());
      }
    }
  };
  public static final io.aether.net.fastMeta.FastMetaType<ClientApiSafeSendCloudConfigsArguments> META = new io.aether.net.fastMeta.FastMetaType<ClientApiSafeSendCloudConfigsArguments>() {
    @Override
    public void serialize(io.aether.net.fastMeta.MetaContext context, ClientApiSafeSendCloudConfigsArguments obj, DataOut out) {
      ClientApiSafeSendCloudConfigsArguments.META_BODY.serialize(context, obj, out);
    }

    @Override
    public ClientApiSafeSendCloudConfigsArguments deserialize(io.aether.net.fastMeta.MetaContext context, DataIn in) {
      try {
        return ClientApiSafeSendCloudConfigsArguments.META_BODY.deserialize(context, in);
      } catch (io.aether.net.fastMeta.SecurityConnectionDropException se) {
        throw se;
      } catch (Exception e) {
        throw new io.aether.net.fastMeta.SecurityConnectionDropException("Hierarchy error: " + e.getMessage());
      }
    }
  };


  protected final io.aether.api.common.CloudConfig[] configs;

  public ClientApiSafeSendCloudConfigsArguments(io.aether.api.common.CloudConfig[] configs) {
    if (configs == null)
      throw new NullPointerException("Field 'configs' cannot be null.");
    // The caller's array is stored as given, not copied, so later changes to it show through this
    // record and its equals and hashCode.
    this.configs = configs;
  }


  public io.aether.api.common.CloudConfig[] getConfigs() {
    return configs;
  }

  public boolean configsContains(io.aether.api.common.CloudConfig el) {
    // Compares each element with equals; a null argument matches a null element.
    return java.util.Arrays.asList(configs).contains(el);
  }


  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || !(o instanceof ClientApiSafeSendCloudConfigsArguments)) return false;
    ClientApiSafeSendCloudConfigsArguments that = (ClientApiSafeSendCloudConfigsArguments) o;
    return java.util.Arrays.equals(this.configs, that.configs);
  }


  @Override
  public int hashCode() {
    // Objects.hash wraps the array hash once, giving 31 plus Arrays.hashCode. For example, an
    // empty array hashes to 31 + 1 = 32. This agrees with Arrays.equals above.
    return java.util.Objects.hash(java.util.Arrays.hashCode(configs));
  }

  @Override
  public String toString() {
    return toString2();
  }

  @Override
  public AString toAString(AString sb) {
    sb.add("ClientApiSafeSendCloudConfigsArguments(");
    sb.add("configs:").add(configs);
    return sb.add(')');
  }
}
