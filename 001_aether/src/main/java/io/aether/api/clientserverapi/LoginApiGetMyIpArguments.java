/*
 * Models the getMyIp arguments, which carry no data. Both directions of its wire form are empty,
 * so META and META_BODY write and read zero bytes. META still turns any unexpected exception into
 * SecurityConnectionDropException, the same way the other argument types do.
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
 * Arguments of the getMyIp login API call; it has no fields.
 */
public class LoginApiGetMyIpArguments implements ToString {
	
	/** Fast meta type definition of the body */
	public static final FastMetaType<LoginApiGetMyIpArguments> META_BODY = new FastMetaType<LoginApiGetMyIpArguments>() {

		// Writes nothing, so the encoded body is zero bytes long.
		@Override
		public void serialize(MetaContext context, LoginApiGetMyIpArguments obj, DataOut out) {
		}

		@Override
		public LoginApiGetMyIpArguments deserialize(MetaContext context, DataIn in) {
			// Reads no input and just builds a new instance, so the stream position stays where it
			// was.
			try {
				return new LoginApiGetMyIpArguments();
			} catch (Exception e) {
				throw new SecurityConnectionDropException("Body error: " + e.getMessage());
			}
		}

	};
	
	/** Fast meta type definition of this message */
	public static final FastMetaType<LoginApiGetMyIpArguments> META = new FastMetaType<LoginApiGetMyIpArguments>() {

		@Override
		public void serialize(MetaContext context, LoginApiGetMyIpArguments obj, DataOut out) {
			META_BODY.serialize(context, obj, out);
		}

		@Override
		public LoginApiGetMyIpArguments deserialize(MetaContext context, DataIn in) {
			try {
				return META_BODY.deserialize(context, in);
			} catch (SecurityConnectionDropException se) {
				throw se;
			} catch (Exception e) {
				throw new SecurityConnectionDropException("Hierarchy error: " + e.getMessage());
			}
		}

	};
	
	public LoginApiGetMyIpArguments() {
	}

	@Override
	public boolean equals(Object o) {
		if(this == o) return true;
		if(o == null || !(o instanceof LoginApiGetMyIpArguments)) return false;
		LoginApiGetMyIpArguments that = (LoginApiGetMyIpArguments) o;
		// With no fields, every instance equals every other instance of this class.
		return true;
	}
	
	@Override
	public int hashCode() {
		// A constant hash agrees with equals, because all instances are equal.
		return 0;
	}
	
	@Override
	public String toString() {
		return toString2();
	}

	@Override
	public AString toAString(AString sb) {
		sb.add("LoginApiGetMyIpArguments(");
		sb.add(')');
		return sb;
	}
}
