/*
 * Holds a batch of AccessCheckPair requests as an array, with content-based equality, text output
 * and a binary codec. META_BODY writes a packed count followed by each pair through
 * AccessCheckPair.META, and reads them back in the same order. META forwards to META_BODY and
 * makes every read failure a SecurityConnectionDropException.
 */
package io.aether.api.clientserverapi;

import io.aether.api.common.AccessCheckPair;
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

public class AuthorizedApiRequestAccessCheckArguments implements ToString {
  protected final AccessCheckPair[] requests;


  public AuthorizedApiRequestAccessCheckArguments(AccessCheckPair[] requests) {
    // Null is refused. The array is stored by reference, so the caller and this object share it.
    if (requests==null) throw new NullPointerException("Field 'requests' cannot be null.");
    this.requests = requests;
  }


  /**
   * Hands out the field's own array, not a copy.
   */
  public AccessCheckPair[] getRequests() {
    return requests;
  }

  public boolean requestsContains(AccessCheckPair el) {
    // Copies the whole array into a new hash set on each call before the lookup. The answer relies
    // on AccessCheckPair's equals and hashCode.
    return new ObjectOpenHashSet<>(requests).contains(el);
  }


  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o==null || !(o instanceof AuthorizedApiRequestAccessCheckArguments)) return false;
    AuthorizedApiRequestAccessCheckArguments that = (AuthorizedApiRequestAccessCheckArguments) o;
    // Elements are compared position by position, so reordered requests are not equal.
    return Arrays.equals(requests, that.requests);
  }
  @Override
  public int hashCode() {
    // The boxed int is the only varargs element, so the result is 31 plus
    // Arrays.hashCode(requests). An empty array gives 1 + 31 = 32.
    return Objects.hash((Object) Arrays.hashCode(requests));
  }


  @Override
  public String toString() {
    return toString2();
  }
  @Override
  public AString toAString(AString sb) {
    sb.add("AuthorizedApiRequestAccessCheckArguments(");
    // Appends the array through the builder and returns the same builder.
    sb.add("requests:"); sb.add(requests);
    sb.add(')');
    return sb;
  }


  public static final FastMetaType<AuthorizedApiRequestAccessCheckArguments> META_BODY = new FastMetaType<>() {
    @Override
    public void serialize(MetaContext context, AuthorizedApiRequestAccessCheckArguments obj, DataOut out) {
      // Serialize all fields

      SerializerPackNumber.INSTANCE.put(out, obj.requests.length);
      for (AccessCheckPair request : obj.requests) {
        // Written with AccessCheckPair.META, which the reader below mirrors.
        AccessCheckPair.META.serialize(context, request, out);
      }
    }

    @Override
    public AuthorizedApiRequestAccessCheckArguments deserialize(MetaContext context, DataIn in) {
      // Deserialize all fields in order

      try {
        // The count is narrowed to int and then checked.
        int arraySize = DeserializerPackNumber.INSTANCE.put(in).intValue();
        // A negative size goes through the catch below and drops the connection.
        if (arraySize < 0) throw new IllegalArgumentException("Negative array size: " + arraySize);
        // Not presized, so a large count alone does not reserve memory.
        List<AccessCheckPair> requestList = new ArrayList<>();
        for (int i=0;i<arraySize;i++) {
          requestList.add(AccessCheckPair.META.deserialize(context, in));
        }
        AccessCheckPair[] requests = requestList.toArray(new AccessCheckPair[0]);
        return new AuthorizedApiRequestAccessCheckArguments(requests);

      } catch (Exception e) {
        // Any read or check failure becomes one connection-drop exception that keeps the cause's
        // message.
        throw new SecurityConnectionDropException("Body error: " + e.getMessage());
      }
    }
  };

  public static final FastMetaType<AuthorizedApiRequestAccessCheckArguments> META = new FastMetaType<>() {
    @Override
    public void serialize(MetaContext context, AuthorizedApiRequestAccessCheckArguments obj, DataOut out) {
      META_BODY.serialize(context, obj, out);
    }

    @Override
    public AuthorizedApiRequestAccessCheckArguments deserialize(MetaContext context, DataIn in) {
      try {
        return META_BODY.deserialize(context, in);

      } catch (SecurityConnectionDropException se) {
        // Passed through so the "Body error" text is kept as is.
        throw se;
      } catch (Exception e) {
        // Any remaining exception is converted, leaving callers of META one exception type.
        throw new SecurityConnectionDropException("Hierarchy error: " + e.getMessage());
      }
    }
  };
}
