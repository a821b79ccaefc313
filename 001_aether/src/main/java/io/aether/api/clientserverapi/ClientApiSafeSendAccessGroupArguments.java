/*
 * Wraps a single AccessGroup as a message argument. META_BODY hands the encoding entirely to
 * AccessGroup.META, and META adds only error wrapping when reading. The group is required: the
 * constructor rejects null, and deserialize builds its result through that constructor. Any
 * exception while reading becomes a SecurityConnectionDropException with a "Body error" prefix
 * from the body codec.
 */
package io.aether.api.clientserverapi;

import io.aether.api.common.AccessGroup;
import io.aether.net.fastMeta.FastMetaType;
import io.aether.net.fastMeta.MetaContext;
import io.aether.net.fastMeta.SecurityConnectionDropException;
import io.aether.utils.AString;
import io.aether.utils.ToString;
import io.aether.utils.dataio.DataIn;
import io.aether.utils.dataio.DataOut;

import java.util.Objects;

public class ClientApiSafeSendAccessGroupArguments implements ToString {
	public static final FastMetaType<ClientApiSafeSendAccessGroupArguments> META_BODY =
		new FastMetaType<ClientApiSafeSendAccessGroupArguments>() {
			@Override
			public void serialize(MetaContext context, ClientApiSafeSendAccessGroupArguments obj, DataOut out) {
				// No extra framing is added around the group, so the wire form here is exactly
				// AccessGroup's own form.
				AccessGroup.META.serialize(context, obj.group, out);
			}

			@Override
			public ClientApiSafeSendAccessGroupArguments deserialize(MetaContext context, DataIn in) {
				try {
					// If AccessGroup.META returned null, the constructor's NullPointerException
					// would be caught below and reported as a body error.
					AccessGroup group = AccessGroup.META.deserialize(context, in);
					return new ClientApiSafeSendAccessGroupArguments(group);
				} catch (Exception e) {
					throw new SecurityConnectionDropException("Body error: " + e.getMessage());
				}
			}
		};

	public static final FastMetaType<ClientApiSafeSendAccessGroupArguments> META =
		new FastMetaType<ClientApiSafeSendAccessGroupArguments>() {

			@Override
			public void serialize(MetaContext context, ClientApiSafeSendAccessGroupArguments obj, DataOut out) {
				META_BODY.serialize(context, obj, out);
			}

			@Override
			public ClientApiSafeSendAccessGroupArguments deserialize(MetaContext context, DataIn in) {
				try {
					// A SecurityConnectionDropException from the body is rethrown as is. Other
					// exceptions get the "Hierarchy error" prefix.
					return META_BODY.deserialize(context, in);
				} catch (SecurityConnectionDropException se) {
					throw se;
				} catch (Exception e) {
					throw new SecurityConnectionDropException("Hierarchy error: " + e.getMessage());
				}
			}
		};

	protected final AccessGroup group;

	public ClientApiSafeSendAccessGroupArguments(AccessGroup group) {
		if (group == null) throw new NullPointerException("Field 'group' cannot be null.");
		this.group = group;
	}

	public AccessGroup getGroup() {
		return group;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || !(o instanceof ClientApiSafeSendAccessGroupArguments)) return false;
		ClientApiSafeSendAccessGroupArguments that = (ClientApiSafeSendAccessGroupArguments) o;
		// Both equality and the hash below depend on AccessGroup's own equals and hashCode.
		return Objects.equals(group, that.group);
	}

	@Override
	public int hashCode() {
		return Objects.hash(group);
	}

	@Override
	public String toString() {
		return toString2();
	}

	@Override
	public AString toAString(AString sb) {
		sb.add("ClientApiSafeSendAccessGroupArguments(");
		sb.add("group:");
		sb.add(group);
		sb.add(')');
		return sb;
	}
}
