/*
 * Holds a list of AppliedConfig reports as an array, with content-based equality, text output and
 * a binary codec. META_BODY writes a packed count and then each element through
 * AppliedConfig.META, and reads them back the same way. META wraps it so that read failures
 * surface as a SecurityConnectionDropException.
 */
package io.aether.api.clientserverapi;

import io.aether.api.common.AppliedConfig;
import io.aether.net.fastMeta.DeserializerPackNumber;
import io.aether.net.fastMeta.FastMetaType;
import io.aether.net.fastMeta.MetaContext;
import io.aether.net.fastMeta.SecurityConnectionDropException;
import io.aether.net.fastMeta.SerializerPackNumber;
import io.aether.utils.AString;
import io.aether.utils.ToString;
import io.aether.utils.dataio.DataIn;
import io.aether.utils.dataio.DataOut;

import it.unimi.dsi.fastutil.objects.ObjectOpenHashSet;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

public class AuthorizedApiReportAppliedConfigArguments implements ToString {
  protected final AppliedConfig[] configs;


  public AuthorizedApiReportAppliedConfigArguments(AppliedConfig[] configs) {
    // A null array is refused. A non-null array is kept by reference, with no copy made.
    if (configs==null) throw new NullPointerException("Field 'configs' cannot be null.");
    this.configs = configs;
  }


  /**
   * Returns the shared array, so changes to it change equals and hashCode here.
   */
  public AppliedConfig[] getConfigs() {
    return configs;
  }

  public boolean configsContains(AppliedConfig el) {
    // Builds a fresh hash set from the whole array on each call, so every lookup costs a full pass
    // plus an allocation. The result depends on AppliedConfig's equals and hashCode.
    return new ObjectOpenHashSet<>(configs).contains(el);
  }


  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o==null || !(o instanceof AuthorizedApiReportAppliedConfigArguments)) return false;
    AuthorizedApiReportAppliedConfigArguments that = (AuthorizedApiReportAppliedConfigArguments) o;
    // Element-wise and order-sensitive comparison.
    return Arrays.equals(configs, that.configs);
  }
  @Override
  public int hashCode() {
    // The cast makes the int a single varargs element, so the result is 31 plus
    // Arrays.hashCode(configs). For an empty array Arrays.hashCode gives 1, so this returns 32.
    return Objects.hash((Object) Arrays.hashCode(configs));
  }


  @Override
  public String toString() {
    return toString2();
  }
  @Override
  public AString toAString(AString sb) {
    sb.add("AuthorizedApiReportAppliedConfigArguments(");
    sb.add("configs:"); sb.add(configs);
    sb.add(')');
    return sb;
  }


  public static final FastMetaType<AuthorizedApiReportAppliedConfigArguments> META_BODY = new FastMetaType<>() {
    @Override
    public void serialize(MetaContext context, AuthorizedApiReportAppliedConfigArguments obj, DataOut out) {
      // Serialize all fields

      SerializerPackNumber.INSTANCE.put(out, obj.configs.length);
      for (AppliedConfig config : obj.configs) {
        // Each element goes through AppliedConfig.META, the same codec the reader below uses.
        AppliedConfig.META.serialize(context, config, out);
      }
    }

    @Override
    public AuthorizedApiReportAppliedConfigArguments deserialize(MetaContext context, DataIn in) {
      // Deserialize all fields in order

      try {
        // The count is read first and narrowed to int before the sign check.
        int arraySize = DeserializerPackNumber.INSTANCE.put(in).intValue();
        // A negative count is rejected, and the catch below turns that into a dropped connection.
        if (arraySize < 0) throw new IllegalArgumentException("Negative array size: " + arraySize);
        // Grows with each element decoded, so a large declared count allocates nothing until data
        // actually arrives.
        List<AppliedConfig> configList = new ArrayList<>();
        for (int i=0;i<arraySize;i++) {
          configList.add(AppliedConfig.META.deserialize(context, in));
        }
        AppliedConfig[] configs = configList.toArray(new AppliedConfig[0]);
        return new AuthorizedApiReportAppliedConfigArguments(configs);

      } catch (Exception e) {
        // A failure in the count, any element or the check becomes one connection-drop exception
        // with the cause's message.
        throw new SecurityConnectionDropException("Body error: " + e.getMessage());
      }
    }
  };

  public static final FastMetaType<AuthorizedApiReportAppliedConfigArguments> META = new FastMetaType<>() {
    @Override
    public void serialize(MetaContext context, AuthorizedApiReportAppliedConfigArguments obj, DataOut out) {
      META_BODY.serialize(context, obj, out);
    }

    @Override
    public AuthorizedApiReportAppliedConfigArguments deserialize(MetaContext context, DataIn in) {
      try {
        return META_BODY.deserialize(context, in);

      } catch (SecurityConnectionDropException se) {
        // Rethrown unchanged to avoid wrapping the body error a second time.
        throw se;
      } catch (Exception e) {
        // Other exceptions are converted so callers handle a single exception type.
        throw new SecurityConnectionDropException("Hierarchy error: " + e.getMessage());
      }
    }
  };
}
