/*
 * Models the arguments of a login by UID: a UUID followed by a LoginStream. META_BODY writes the
 * UID through FastMeta.META_UUID and then the stream through LoginStream.META, and reads them in
 * the same order. META forwards to META_BODY and reports other exceptions as a "Hierarchy error:"
 * SecurityConnectionDropException. Construction requires a non-null stream.
 */
package io.aether.api.clientserverapi;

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

/**
 * Arguments of the login-by-UID call: the UID and the login stream.
 */
public class LoginApiLoginByUIDArguments implements ToString {
	
	/** Fast meta type definition of the body */
	public static final FastMetaType<LoginApiLoginByUIDArguments> META_BODY = new FastMetaType<LoginApiLoginByUIDArguments>() {

		@Override
		public void serialize(MetaContext context, LoginApiLoginByUIDArguments obj, DataOut out) {
			// The UID is written before the stream. deserialize relies on that order.
			FastMeta.META_UUID.serialize(context, obj.uid, out);
			LoginStream.META.serialize(context, obj.data, out);
		}

		@Override
		public LoginApiLoginByUIDArguments deserialize(MetaContext context, DataIn in) {
			try {
				UUID uid = FastMeta.META_UUID.deserialize(context, in);
				LoginStream data = LoginStream.META.deserialize(context, in);
				// A null stream from the reader would make the constructor throw, and that
				// exception becomes a "Body error:" below.
				return new LoginApiLoginByUIDArguments(uid, data);
			} catch (Exception e) {
				throw new SecurityConnectionDropException("Body error: " + e.getMessage());
			}
		}

	};
	
	/** Fast meta type definition of this message */
	public static final FastMetaType<LoginApiLoginByUIDArguments> META = new FastMetaType<LoginApiLoginByUIDArguments>() {

		@Override
		public void serialize(MetaContext context, LoginApiLoginByUIDArguments obj, DataOut out) {
			META_BODY.serialize(context, obj, out);
		}

		@Override
		public LoginApiLoginByUIDArguments deserialize(MetaContext context, DataIn in) {
			try {
				return META_BODY.deserialize(context, in);
			} catch (SecurityConnectionDropException se) {
				throw se;
			} catch (Exception e) {
				throw new SecurityConnectionDropException("Hierarchy error: " + e.getMessage());
			}
		}

	};
	
	protected final UUID uid;
	protected final LoginStream data;
	public LoginApiLoginByUIDArguments(UUID uid, LoginStream data) {
		// Only data is validated, and uid may be null.
		if(data == null) throw new NullPointerException("Field 'data' cannot be null.");
		this.uid = uid;
		this.data = data;
	}

	public UUID getUid() {
		return uid;
	}
	
	public LoginStream getData() {
		return data;
	}

	@Override
	public boolean equals(Object o) {
		if(this == o) return true;
		if(o == null || !(o instanceof LoginApiLoginByUIDArguments)) return false;
		LoginApiLoginByUIDArguments that = (LoginApiLoginByUIDArguments) o;
		// Two instances are equal when both the UID and the stream are equal. Objects.equals also
		// treats two null UIDs as equal.
		return Objects.equals(uid, that.uid) && Objects.equals(data, that.data);
	}
	
	@Override
	public int hashCode() {
		return Objects.hash(uid, data);
	}
	
	@Override
	public String toString() {
		return toString2();
	}

	@Override
	public AString toAString(AString sb) {
		sb.add("LoginApiLoginByUIDArguments(");
		sb.add("uid:");
		sb.add(uid);
		sb.add(", ");
		sb.add("data:");
		sb.add(data);
		sb.add(')');
		return sb;
	}
}
