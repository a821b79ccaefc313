/*
 * Argument holder for a call that takes no parameters, so its binary form is empty. META_BODY
 * writes nothing, reads nothing, and returns a new instance on every read. META passes the work to
 * it and maps failures to SecurityConnectionDropException, like the other argument classes. Every
 * instance equals every other, and all of them hash to zero.
 */
package io.aether.api.clientserverapi;

import io.aether.net.fastMeta.FastMetaType;
import io.aether.net.fastMeta.MetaContext;
import io.aether.net.fastMeta.SecurityConnectionDropException;
import io.aether.utils.AString;
import io.aether.utils.ToString;
import io.aether.utils.dataio.DataIn;
import io.aether.utils.dataio.DataOut;

public class ClientApiSafeRequestTelemetryArguments implements ToString {
	public static final FastMetaType<ClientApiSafeRequestTelemetryArguments> META_BODY = new FastMetaType<>() {

		// Writes zero bytes, so whatever follows in the stream begins exactly where this body
		// would have been.
		@Override
		public void serialize(final MetaContext serializeContext, final ClientApiSafeRequestTelemetryArguments obj, final DataOut out) {
		}

		@Override
		public ClientApiSafeRequestTelemetryArguments deserialize(final MetaContext serializeContext, final DataIn in) {
			// Consumes nothing from in. The try block mirrors the shape of the bodies that do read
			// fields.
			try {
				return new ClientApiSafeRequestTelemetryArguments();
			} catch (Exception e) {
				throw new SecurityConnectionDropException("Body error: " + e.getMessage());
			}
		}
	};

	public static final FastMetaType<ClientApiSafeRequestTelemetryArguments> META = new FastMetaType<>() {
		@Override
		public void serialize(final MetaContext serializeContext, final ClientApiSafeRequestTelemetryArguments obj, final DataOut out) {
			ClientApiSafeRequestTelemetryArguments.META_BODY.serialize(serializeContext, obj, out);
		}

		@Override
		public ClientApiSafeRequestTelemetryArguments deserialize(final MetaContext serializeContext, final DataIn in) {
			try {
				return ClientApiSafeRequestTelemetryArguments.META_BODY.deserialize(serializeContext, in);
			} catch (SecurityConnectionDropException se) {
				throw se;
			} catch (Exception e) {
				throw new SecurityConnectionDropException("Hierarchy error: " + e.getMessage());
			}
		}
	};

	@Override
	public boolean equals(final Object o) {
		if (this == o) {
			return true;
		}
		if ((o == null) || !(o instanceof ClientApiSafeRequestTelemetryArguments)) {
			return false;
		}
		final ClientApiSafeRequestTelemetryArguments that = (ClientApiSafeRequestTelemetryArguments) o;
		// With no fields to compare, any two instances are equal, and the cast result is never
		// used.
		return true;
	}

	@Override
	public int hashCode() {
		// A constant zero agrees with equals, which treats all instances as the same value.
		return 0;
	}

	@Override
	public String toString() {
		return toString2();
	}

	@Override
	public AString toAString(final AString sb) {
		sb.add("ClientApiSafeRequestTelemetryArguments(");
		sb.add(')');
		return sb;
	}
}
