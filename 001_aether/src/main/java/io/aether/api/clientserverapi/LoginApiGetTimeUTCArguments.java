/*
 * Models the getTimeUTC arguments, which carry no fields. Serializing writes zero bytes and
 * deserializing reads zero bytes and returns a fresh instance. META forwards to META_BODY and
 * reports any other exception as a "Hierarchy error:" SecurityConnectionDropException.
 */
package io.aether.api.clientserverapi;

import io.aether.net.fastMeta.FastMetaType;
import io.aether.net.fastMeta.MetaContext;
import io.aether.net.fastMeta.SecurityConnectionDropException;
import io.aether.utils.AString;
import io.aether.utils.ToString;
import io.aether.utils.dataio.DataIn;
import io.aether.utils.dataio.DataOut;

/**
 * Arguments of the getTimeUTC login API call; it has no fields.
 */
public class LoginApiGetTimeUTCArguments implements ToString {
	
	/** Fast meta type definition of the body */
	public static final FastMetaType<LoginApiGetTimeUTCArguments> META_BODY = new FastMetaType<LoginApiGetTimeUTCArguments>() {

		// The body is empty, so nothing is written to out.
		@Override
		public void serialize(MetaContext context, LoginApiGetTimeUTCArguments obj, DataOut out) {
		}

		@Override
		public LoginApiGetTimeUTCArguments deserialize(MetaContext context, DataIn in) {
			// No bytes are consumed here, and the next value in the stream starts exactly where
			// this one began.
			try {
				return new LoginApiGetTimeUTCArguments();
			} catch (Exception e) {
				throw new SecurityConnectionDropException("Body error: " + e.getMessage());
			}
		}

	};
	
	/** Fast meta type definition of this message */
	public static final FastMetaType<LoginApiGetTimeUTCArguments> META = new FastMetaType<LoginApiGetTimeUTCArguments>() {

		@Override
		public void serialize(MetaContext context, LoginApiGetTimeUTCArguments obj, DataOut out) {
			META_BODY.serialize(context, obj, out);
		}

		@Override
		public LoginApiGetTimeUTCArguments deserialize(MetaContext context, DataIn in) {
			try {
				return META_BODY.deserialize(context, in);
			} catch (SecurityConnectionDropException se) {
				throw se;
			} catch (Exception e) {
				throw new SecurityConnectionDropException("Hierarchy error: " + e.getMessage());
			}
		}

	};
	
	public LoginApiGetTimeUTCArguments() {
	}

	@Override
	public boolean equals(Object o) {
		if(this == o) return true;
		if(o == null || !(o instanceof LoginApiGetTimeUTCArguments)) return false;
		LoginApiGetTimeUTCArguments that = (LoginApiGetTimeUTCArguments) o;
		// There is no state to compare, so any two instances count as equal.
		return true;
	}
	
	@Override
	public int hashCode() {
		// Zero is the only hash consistent with all instances being equal.
		return 0;
	}
	
	@Override
	public String toString() {
		return toString2();
	}

	@Override
	public AString toAString(AString sb) {
		sb.add("LoginApiGetTimeUTCArguments(");
		sb.add(')');
		return sb;
	}
}
