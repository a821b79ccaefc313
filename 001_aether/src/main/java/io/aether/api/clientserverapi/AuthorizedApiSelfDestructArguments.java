/*
 * Represents an argument set with no fields. META_BODY writes nothing, reads nothing and returns a
 * fresh instance. META wraps it as the entry point with the same exception handling as the other
 * argument types. Because there is no state, every instance equals every other and all of them
 * hash to 0.
 */
package io.aether.api.clientserverapi;

import io.aether.net.fastMeta.FastMetaType;
import io.aether.net.fastMeta.MetaContext;
import io.aether.net.fastMeta.SecurityConnectionDropException;
import io.aether.utils.AString;
import io.aether.utils.ToString;
import io.aether.utils.dataio.DataIn;
import io.aether.utils.dataio.DataOut;

public class AuthorizedApiSelfDestructArguments implements ToString {

  public static final FastMetaType<AuthorizedApiSelfDestructArguments> META_BODY =
      new FastMetaType<AuthorizedApiSelfDestructArguments>() {
        @Override
        public void serialize(
            MetaContext context, AuthorizedApiSelfDestructArguments obj, DataOut out) {}

        @Override
        public AuthorizedApiSelfDestructArguments deserialize(MetaContext context, DataIn in) {
          try {
            // No input is consumed, so the stream position after decoding is the same as before.
            return new AuthorizedApiSelfDestructArguments();
          } catch (Exception e) {
            throw new SecurityConnectionDropException("Body error: " + e.getMessage());
          }
        }
      };
  public static final FastMetaType<AuthorizedApiSelfDestructArguments> META =
      new FastMetaType<AuthorizedApiSelfDestructArguments>() {
        @Override
        public void serialize(
            MetaContext context, AuthorizedApiSelfDestructArguments obj, DataOut out) {
          META_BODY.serialize(context, obj, out);
        }

        @Override
        public AuthorizedApiSelfDestructArguments deserialize(MetaContext context, DataIn in) {
          try {
            return META_BODY.deserialize(context, in);
          } catch (SecurityConnectionDropException se) {
            throw se;
          } catch (Exception e) {
            throw new SecurityConnectionDropException("Hierarchy error: " + e.getMessage());
          }
        }
      };

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
      if(o == null || !(o instanceof AuthorizedApiSelfDestructArguments) ) return false;
      AuthorizedApiSelfDestructArguments that = (AuthorizedApiSelfDestructArguments)o;
      // With no fields to compare, any instance of this class or a subclass counts as equal.
      return true;}

  @Override
  public int hashCode() {
    // A constant 0 keeps hashCode consistent with equals, which treats all instances as equal.
    return 0;
  }


  @Override
  public String toString() {
    return toString2();
  }
  @Override
  public AString toAString(AString sb) {
    // The output is always AuthorizedApiSelfDestructArguments().
    sb.add("AuthorizedApiSelfDestructArguments(");
    sb.add(')');
    return sb;
  }
}
