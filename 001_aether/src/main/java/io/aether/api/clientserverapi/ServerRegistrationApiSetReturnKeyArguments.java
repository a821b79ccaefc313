/*
 * Wraps a single Key and converts it to and from bytes. META_BODY delegates encoding to Key.META,
 * so the wire form is just the Key encoding. On decode, any failure becomes a
 * SecurityConnectionDropException marked "Body error". META delegates to META_BODY and rewraps
 * only failures that are not already drop exceptions.
 */
package io.aether.api.clientserverapi;

import io.aether.api.common.Key;
import io.aether.net.fastMeta.FastMetaType;
import io.aether.net.fastMeta.MetaContext;
import io.aether.net.fastMeta.SecurityConnectionDropException;
import io.aether.utils.AString;
import io.aether.utils.ToString;
import io.aether.utils.dataio.DataIn;
import io.aether.utils.dataio.DataOut;

import java.util.Objects;

public class ServerRegistrationApiSetReturnKeyArguments implements ToString {
	
	public static final FastMetaType<ServerRegistrationApiSetReturnKeyArguments> META_BODY = new FastMetaType<ServerRegistrationApiSetReturnKeyArguments>() {
		@Override
		public void serialize(MetaContext context, ServerRegistrationApiSetReturnKeyArguments obj, DataOut out) {
			Key.META.serialize(context, obj.key, out);
		}
		@Override
		public ServerRegistrationApiSetReturnKeyArguments deserialize(MetaContext context, DataIn in) {
			try {
			// If Key.META returns null, the constructor's null check throws. The catch below
			// reports that as a "Body error" drop exception.
			final Key key = Key.META.deserialize(context, in);
			return new ServerRegistrationApiSetReturnKeyArguments(key);
			} catch(Exception e) {
				throw new SecurityConnectionDropException("Body error: " + e.getMessage());
			}
		}
	};
	public static final FastMetaType<ServerRegistrationApiSetReturnKeyArguments> META = new FastMetaType<ServerRegistrationApiSetReturnKeyArguments>() {
		@Override
		public void serialize(MetaContext context, ServerRegistrationApiSetReturnKeyArguments obj, DataOut out) {
			META_BODY.serialize(context, obj, out);
		}
		@Override
		public ServerRegistrationApiSetReturnKeyArguments deserialize(MetaContext context, DataIn in) {
			// Rethrowing the drop exception first keeps its "Body error" message from being
			// overwritten by the "Hierarchy error" wrap below.
			try {
				return META_BODY.deserialize(context, in);
			} catch(SecurityConnectionDropException se) {
				throw se;
			} catch(Exception e) {
				throw new SecurityConnectionDropException("Hierarchy error: " + e.getMessage());
			}
		}
	};
	protected final Key key;
	/**
	 * key must be non-null, which the encoding and equality code rely on.
	 */
	public ServerRegistrationApiSetReturnKeyArguments(final Key key) {
		if(key == null) throw new NullPointerException("Field 'key' cannot be null.");
		this.key = key;
	}
	public Key getKey() {
		return key;
	}
	@Override
	public boolean equals(final Object o) {
		if(this == o) return true;
		if(o == null || !(o instanceof ServerRegistrationApiSetReturnKeyArguments)) return false;
		final ServerRegistrationApiSetReturnKeyArguments that = (ServerRegistrationApiSetReturnKeyArguments) o;
		// Equality and the hash code come from Key's own equals and hashCode.
		return Objects.equals(key, that.key);
	}
	@Override
	public int hashCode() {
		return Objects.hash(key);
	}
	@Override
	public String toString() {
		return toString2();
	}
	@Override
	public AString toAString(final AString sb) {
		sb.add("ServerRegistrationApiSetReturnKeyArguments(");
		sb.add("key:");
		sb.add(key);
		sb.add(')');
		return sb;
	}
}
