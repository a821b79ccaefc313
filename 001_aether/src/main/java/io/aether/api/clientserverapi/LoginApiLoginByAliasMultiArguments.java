/*
 * Models the arguments of a login by alias that also carries a short backId. The wire order is
 * alias UUID, then backId through writeShort, then the LoginStream, and deserialize reads them
 * back in exactly that sequence. META forwards to META_BODY, and each layer turns failures into
 * SecurityConnectionDropException with its own message prefix. The constructor rejects a null
 * stream, so every instance holds one.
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
 * Arguments of the multi login-by-alias call: the alias, a back id and the login stream.
 */
public class LoginApiLoginByAliasMultiArguments implements ToString {
	
	/** Fast meta type definition of the body */
	public static final FastMetaType<LoginApiLoginByAliasMultiArguments> META_BODY = new FastMetaType<LoginApiLoginByAliasMultiArguments>() {

		@Override
		public void serialize(MetaContext context, LoginApiLoginByAliasMultiArguments obj, DataOut out) {
			FastMeta.META_UUID.serialize(context, obj.alias, out);
			// backId sits between the alias and the stream. Moving it would shift where the stream
			// is read from.
			out.writeShort(obj.backId);
			LoginStream.META.serialize(context, obj.data, out);
		}

		@Override
		public LoginApiLoginByAliasMultiArguments deserialize(MetaContext context, DataIn in) {
			try {
				UUID alias = FastMeta.META_UUID.deserialize(context, in);
				// The short is read at the same position serialize wrote it, and its value stays
				// in the range -32768 to 32767.
				short backId = in.readShort();
				LoginStream data = LoginStream.META.deserialize(context, in);
				return new LoginApiLoginByAliasMultiArguments(alias, backId, data);
			} catch (Exception e) {
				// This covers any failure in the UUID, short or stream reads, and also a null
				// stream rejected by the constructor.
				throw new SecurityConnectionDropException("Body error: " + e.getMessage());
			}
		}

	};
	
	/** Fast meta type definition of this message */
	public static final FastMetaType<LoginApiLoginByAliasMultiArguments> META = new FastMetaType<LoginApiLoginByAliasMultiArguments>() {

		@Override
		public void serialize(MetaContext context, LoginApiLoginByAliasMultiArguments obj, DataOut out) {
			META_BODY.serialize(context, obj, out);
		}

		@Override
		public LoginApiLoginByAliasMultiArguments deserialize(MetaContext context, DataIn in) {
			try {
				return META_BODY.deserialize(context, in);
			} catch (SecurityConnectionDropException se) {
				throw se;
			} catch (Exception e) {
				throw new SecurityConnectionDropException("Hierarchy error: " + e.getMessage());
			}
		}

	};
	
	protected final UUID alias;
	protected final short backId;
	protected final LoginStream data;
	public LoginApiLoginByAliasMultiArguments(UUID alias, short backId, LoginStream data) {
		// Only data is guarded. A null alias is accepted.
		if(data == null) throw new NullPointerException("Field 'data' cannot be null.");
		this.alias = alias;
		this.backId = backId;
		this.data = data;
	}

	public UUID getAlias() {
		return alias;
	}
	
	public short getBackId() {
		return backId;
	}
	
	public LoginStream getData() {
		return data;
	}

	@Override
	public boolean equals(Object o) {
		if(this == o) return true;
		if(o == null || !(o instanceof LoginApiLoginByAliasMultiArguments)) return false;
		LoginApiLoginByAliasMultiArguments that = (LoginApiLoginByAliasMultiArguments) o;
		// backId is boxed for Objects.equals, which compares the short values. All three fields
		// must match.
		return Objects.equals(alias, that.alias) && Objects.equals(backId, that.backId) && Objects.equals(data, that.data);
	}
	
	@Override
	public int hashCode() {
		// Uses the same three fields as equals, so equal objects hash alike.
		return Objects.hash(alias, backId, data);
	}
	
	@Override
	public String toString() {
		return toString2();
	}

	@Override
	public AString toAString(AString sb) {
		sb.add("LoginApiLoginByAliasMultiArguments(");
		sb.add("alias:");
		sb.add(alias);
		sb.add(", ");
		sb.add("backId:");
		sb.add(backId);
		sb.add(", ");
		sb.add("data:");
		sb.add(data);
		sb.add(')');
		return sb;
	}
}
