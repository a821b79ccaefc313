/*
 * Carries one UUID as a message argument and converts it to and from a binary stream through two
 * FastMetaType codecs. META_BODY writes and reads just the UUID, and META wraps META_BODY as the
 * codec for the whole value. When reading, every failure becomes a
 * SecurityConnectionDropException, so bad input ends as a dropped connection rather than as a
 * general exception. Equality, hashing and text output all rest on the single uid field.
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

public class ClientApiSafeSendAccessCheckAckArguments implements ToString {
	/**
	 * The body holds only the UUID, with no length or tag around it.
	 */
	public static final FastMetaType<ClientApiSafeSendAccessCheckAckArguments> META_BODY =
		new FastMetaType<ClientApiSafeSendAccessCheckAckArguments>() {
			@Override
			public void serialize(MetaContext context, ClientApiSafeSendAccessCheckAckArguments obj, DataOut out) {
				FastMeta.META_UUID.serialize(context, obj.uid, out);
			}

			@Override
			public ClientApiSafeSendAccessCheckAckArguments deserialize(MetaContext context, DataIn in) {
				// Every exception while reading, including one from the UUID codec, is turned into
				// a SecurityConnectionDropException whose message starts with "Body error: ".
				try {
					UUID uid = FastMeta.META_UUID.deserialize(context, in);
					return new ClientApiSafeSendAccessCheckAckArguments(uid);
				} catch (Exception e) {
					throw new SecurityConnectionDropException("Body error: " + e.getMessage());
				}
			}
		};

	public static final FastMetaType<ClientApiSafeSendAccessCheckAckArguments> META =
		new FastMetaType<ClientApiSafeSendAccessCheckAckArguments>() {

			@Override
			public void serialize(MetaContext context, ClientApiSafeSendAccessCheckAckArguments obj, DataOut out) {
				META_BODY.serialize(context, obj, out);
			}

			@Override
			public ClientApiSafeSendAccessCheckAckArguments deserialize(MetaContext context, DataIn in) {
				// A SecurityConnectionDropException from the body passes through unchanged, so its
				// "Body error" message is kept. Only other exceptions get the "Hierarchy error"
				// prefix.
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

	public ClientApiSafeSendAccessCheckAckArguments(UUID uid) {
		this.uid = uid;
	}

	public UUID getUid() {
		return uid;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || !(o instanceof ClientApiSafeSendAccessCheckAckArguments)) return false;
		ClientApiSafeSendAccessCheckAckArguments that = (ClientApiSafeSendAccessCheckAckArguments) o;
		return Objects.equals(uid, that.uid);
	}

	@Override
	public int hashCode() {
		return Objects.hash(uid);
	}

	@Override
	public String toString() {
		return toString2();
	}

	@Override
	public AString toAString(AString sb) {
		sb.add("ClientApiSafeSendAccessCheckAckArguments(");
		sb.add("uid:");
		sb.add(uid);
		sb.add(')');
		return sb;
	}
}
