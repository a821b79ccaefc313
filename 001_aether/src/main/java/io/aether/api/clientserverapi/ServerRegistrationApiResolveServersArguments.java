/*
 * Wraps a single Cloud value named serverIds and converts it to and from bytes. META_BODY
 * delegates the encoding entirely to Cloud.META, so the wire form is exactly the Cloud encoding
 * with nothing added. On decode, any failure becomes a SecurityConnectionDropException marked
 * "Body error". META delegates to META_BODY and rewraps only failures that are not already drop
 * exceptions.
 */
package io.aether.api.clientserverapi;

import io.aether.api.common.Cloud;
import io.aether.net.fastMeta.FastMetaType;
import io.aether.net.fastMeta.MetaContext;
import io.aether.net.fastMeta.SecurityConnectionDropException;
import io.aether.utils.AString;
import io.aether.utils.ToString;
import io.aether.utils.dataio.DataIn;
import io.aether.utils.dataio.DataOut;

import java.util.Objects;

public class ServerRegistrationApiResolveServersArguments implements ToString {
	
	public static final FastMetaType<ServerRegistrationApiResolveServersArguments> META_BODY = new FastMetaType<ServerRegistrationApiResolveServersArguments>() {
		@Override
		public void serialize(MetaContext context, ServerRegistrationApiResolveServersArguments obj, DataOut out) {
			Cloud.META.serialize(context, obj.serverIds, out);
		}
		@Override
		public ServerRegistrationApiResolveServersArguments deserialize(MetaContext context, DataIn in) {
			try {
			// If Cloud.META yields null, the constructor throws NullPointerException. The catch
			// then converts it to a drop exception like any other decode failure.
			final Cloud serverIds = Cloud.META.deserialize(context, in);
			return new ServerRegistrationApiResolveServersArguments(serverIds);
			} catch(Exception e) {
				throw new SecurityConnectionDropException("Body error: " + e.getMessage());
			}
		}
	};
	public static final FastMetaType<ServerRegistrationApiResolveServersArguments> META = new FastMetaType<ServerRegistrationApiResolveServersArguments>() {
		@Override
		public void serialize(MetaContext context, ServerRegistrationApiResolveServersArguments obj, DataOut out) {
			META_BODY.serialize(context, obj, out);
		}
		@Override
		public ServerRegistrationApiResolveServersArguments deserialize(MetaContext context, DataIn in) {
			// A drop exception from META_BODY passes through with its message intact. Anything
			// else becomes a "Hierarchy error".
			try {
				return META_BODY.deserialize(context, in);
			} catch(SecurityConnectionDropException se) {
				throw se;
			} catch(Exception e) {
				throw new SecurityConnectionDropException("Hierarchy error: " + e.getMessage());
			}
		}
	};
	protected final Cloud serverIds;
	/**
	 * serverIds must be non-null, so getServerIds, equals and hashCode never meet a null field.
	 */
	public ServerRegistrationApiResolveServersArguments(final Cloud serverIds) {
		if(serverIds == null) throw new NullPointerException("Field 'serverIds' cannot be null.");
		this.serverIds = serverIds;
	}
	public Cloud getServerIds() {
		return serverIds;
	}
	@Override
	public boolean equals(final Object o) {
		if(this == o) return true;
		if(o == null || !(o instanceof ServerRegistrationApiResolveServersArguments)) return false;
		final ServerRegistrationApiResolveServersArguments that = (ServerRegistrationApiResolveServersArguments) o;
		// Equality and hashing rest entirely on Cloud's own equals and hashCode.
		return Objects.equals(serverIds, that.serverIds);
	}
	@Override
	public int hashCode() {
		return Objects.hash(serverIds);
	}
	@Override
	public String toString() {
		return toString2();
	}
	@Override
	public AString toAString(final AString sb) {
		sb.add("ServerRegistrationApiResolveServersArguments(");
		sb.add("serverIds:");
		sb.add(serverIds);
		sb.add(')');
		return sb;
	}
}
