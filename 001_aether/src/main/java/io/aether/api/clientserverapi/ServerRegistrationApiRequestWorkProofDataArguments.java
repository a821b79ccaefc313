/*
 * Carries a parent UUID and a PowMethod value and converts them to and from bytes. META_BODY
 * writes the UUID and then the PowMethod through their own META types and reads them back in the
 * same order. It turns any decode failure into a SecurityConnectionDropException marked "Body
 * error". META delegates to META_BODY and adds an outer wrap for failures that are not already
 * drop exceptions.
 */
package io.aether.api.clientserverapi;

import io.aether.api.common.PowMethod;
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

public class ServerRegistrationApiRequestWorkProofDataArguments implements ToString {
	
	public static final FastMetaType<ServerRegistrationApiRequestWorkProofDataArguments> META_BODY = new FastMetaType<ServerRegistrationApiRequestWorkProofDataArguments>() {
		@Override
		public void serialize(MetaContext context, ServerRegistrationApiRequestWorkProofDataArguments obj, DataOut out) {
			// The UUID goes first and the PowMethod second. deserialize reads in the same order,
			// so changing the order on one side alone would misread every following byte.
			FastMeta.META_UUID.serialize(context, obj.parent, out);
			PowMethod.META.serialize(context, obj.powMethods, out);
		}
		@Override
		public ServerRegistrationApiRequestWorkProofDataArguments deserialize(MetaContext context, DataIn in) {
			try {
			final UUID parent = FastMeta.META_UUID.deserialize(context, in);
			final PowMethod powMethods = PowMethod.META.deserialize(context, in);
			return new ServerRegistrationApiRequestWorkProofDataArguments(parent, powMethods);
			} catch(Exception e) {
				throw new SecurityConnectionDropException("Body error: " + e.getMessage());
			}
		}
	};
	public static final FastMetaType<ServerRegistrationApiRequestWorkProofDataArguments> META = new FastMetaType<ServerRegistrationApiRequestWorkProofDataArguments>() {
		@Override
		public void serialize(MetaContext context, ServerRegistrationApiRequestWorkProofDataArguments obj, DataOut out) {
			META_BODY.serialize(context, obj, out);
		}
		@Override
		public ServerRegistrationApiRequestWorkProofDataArguments deserialize(MetaContext context, DataIn in) {
			// An existing drop exception is rethrown as is, so its "Body error" message is kept.
			// Any other exception is wrapped as a "Hierarchy error".
			try {
				return META_BODY.deserialize(context, in);
			} catch(SecurityConnectionDropException se) {
				throw se;
			} catch(Exception e) {
				throw new SecurityConnectionDropException("Hierarchy error: " + e.getMessage());
			}
		}
	};
	protected final UUID parent;
	protected final PowMethod powMethods;
	/**
	 * Only powMethods is checked for null; parent is stored without a check.
	 */
	public ServerRegistrationApiRequestWorkProofDataArguments(final UUID parent, final PowMethod powMethods) {
		if(powMethods == null) throw new NullPointerException("Field 'powMethods' cannot be null.");
		this.parent = parent;
		this.powMethods = powMethods;
	}
	public UUID getParent() {
		return parent;
	}
	public PowMethod getPowMethods() {
		return powMethods;
	}
	@Override
	public boolean equals(final Object o) {
		if(this == o) return true;
		if(o == null || !(o instanceof ServerRegistrationApiRequestWorkProofDataArguments)) return false;
		final ServerRegistrationApiRequestWorkProofDataArguments that = (ServerRegistrationApiRequestWorkProofDataArguments) o;
		// Both fields go through Objects.equals, so a null parent matches only another null
		// parent. hashCode below uses the same two fields to stay consistent with this.
		return Objects.equals(parent, that.parent)
				&& Objects.equals(powMethods, that.powMethods);
	}
	@Override
	public int hashCode() {
		return Objects.hash(parent, powMethods);
	}
	@Override
	public String toString() {
		return toString2();
	}
	@Override
	public AString toAString(final AString sb) {
		sb.add("ServerRegistrationApiRequestWorkProofDataArguments(");
		sb.add("parent:");
		sb.add(parent);
		sb.add(", ");
		sb.add("powMethods:");
		sb.add(powMethods);
		sb.add(')');
		return sb;
	}
}
