/*
 * Carries two UUIDs and a boolean flag as a message argument and encodes them through the
 * META_BODY and META codecs. The body is written as uid1, then uid2, then one byte for ok, and
 * deserialize reads them back in that same order, so the two methods must change together. META
 * delegates to META_BODY and adds error wrapping only on the reading side. Any read failure ends
 * as a SecurityConnectionDropException.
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

public class ClientApiSafeSendAccessCheckResult2Arguments implements ToString {
	public static final FastMetaType<ClientApiSafeSendAccessCheckResult2Arguments> META_BODY =
		new FastMetaType<ClientApiSafeSendAccessCheckResult2Arguments>() {
			@Override
			public void serialize(MetaContext context, ClientApiSafeSendAccessCheckResult2Arguments obj, DataOut out) {
				FastMeta.META_UUID.serialize(context, obj.uid1, out);
				FastMeta.META_UUID.serialize(context, obj.uid2, out);
				// The ok flag takes exactly one byte: 1 for true and 0 for false.
				out.writeByte(obj.ok ? 1 : 0);
			}

			@Override
			public ClientApiSafeSendAccessCheckResult2Arguments deserialize(MetaContext context, DataIn in) {
				try {
					UUID uid1 = FastMeta.META_UUID.deserialize(context, in);
					UUID uid2 = FastMeta.META_UUID.deserialize(context, in);
					// Any byte above zero counts as true, so a sender that writes 2 is still read
					// as true. Zero and every other value read as false.
					boolean ok = in.readByte() > 0;
					return new ClientApiSafeSendAccessCheckResult2Arguments(uid1, uid2, ok);
				} catch (Exception e) {
					throw new SecurityConnectionDropException("Body error: " + e.getMessage());
				}
			}
		};

	public static final FastMetaType<ClientApiSafeSendAccessCheckResult2Arguments> META =
		new FastMetaType<ClientApiSafeSendAccessCheckResult2Arguments>() {

			@Override
			public void serialize(MetaContext context, ClientApiSafeSendAccessCheckResult2Arguments obj, DataOut out) {
				META_BODY.serialize(context, obj, out);
			}

			@Override
			public ClientApiSafeSendAccessCheckResult2Arguments deserialize(MetaContext context, DataIn in) {
				// Exceptions the body has already converted pass through untouched. Only other
				// exceptions are rewrapped with the "Hierarchy error" prefix.
				try {
					return META_BODY.deserialize(context, in);
				} catch (SecurityConnectionDropException se) {
					throw se;
				} catch (Exception e) {
					throw new SecurityConnectionDropException("Hierarchy error: " + e.getMessage());
				}
			}
		};

	protected final UUID uid1;
	protected final UUID uid2;
	protected final boolean ok;

	/**
	 * No argument is checked, and both UUIDs are stored as given.
	 */
	public ClientApiSafeSendAccessCheckResult2Arguments(UUID uid1, UUID uid2, boolean ok) {
		this.uid1 = uid1;
		this.uid2 = uid2;
		this.ok = ok;
	}

	public UUID getUid1() {
		return uid1;
	}

	public UUID getUid2() {
		return uid2;
	}

	public boolean isOk() {
		return ok;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || !(o instanceof ClientApiSafeSendAccessCheckResult2Arguments)) return false;
		ClientApiSafeSendAccessCheckResult2Arguments that = (ClientApiSafeSendAccessCheckResult2Arguments) o;
		// Objects.equals boxes the two ok booleans and compares their values, so this gives the
		// same result as plain == on the flag.
		return Objects.equals(uid1, that.uid1) && Objects.equals(uid2, that.uid2) && Objects.equals(ok, that.ok);
	}

	@Override
	public int hashCode() {
		return Objects.hash(uid1, uid2, ok);
	}

	@Override
	public String toString() {
		return toString2();
	}

	@Override
	public AString toAString(AString sb) {
		sb.add("ClientApiSafeSendAccessCheckResult2Arguments(");
		sb.add("uid1:");
		sb.add(uid1);
		sb.add(", ");
		sb.add("uid2:");
		sb.add(uid2);
		sb.add(", ");
		sb.add("ok:");
		sb.add(ok);
		sb.add(')');
		return sb;
	}
}
