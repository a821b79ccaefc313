/*
 * Carries one UUID plus an array of group UUIDs as a message argument. META_BODY writes the single
 * uid, then a packed count, then each group UUID in array order, and deserialize reads them back
 * in exactly that order. META delegates to META_BODY and turns any remaining read failures into
 * SecurityConnectionDropException. The groups array must not be null, while uid is stored without
 * a check. Equality and hashing compare uid and the array contents.
 */
package io.aether.api.clientserverapi;

import io.aether.net.fastMeta.DeserializerPackNumber;
import io.aether.net.fastMeta.FastMeta;
import io.aether.net.fastMeta.FastMetaType;
import io.aether.net.fastMeta.MetaContext;
import io.aether.net.fastMeta.SecurityConnectionDropException;
import io.aether.net.fastMeta.SerializerPackNumber;
import io.aether.utils.AString;
import io.aether.utils.ToString;
import io.aether.utils.dataio.DataIn;
import io.aether.utils.dataio.DataOut;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

public class ClientApiSafeSendAccessGroupForClientArguments implements ToString {
	public static final FastMetaType<ClientApiSafeSendAccessGroupForClientArguments> META_BODY =
		new FastMetaType<ClientApiSafeSendAccessGroupForClientArguments>() {
			@Override
			public void serialize(
				MetaContext context,
				ClientApiSafeSendAccessGroupForClientArguments obj,
				DataOut out
			) {
				FastMeta.META_UUID.serialize(context, obj.uid, out);
				// The count tells the reader how many UUIDs follow. With no groups, the body is
				// the uid followed by a count of 0.
				SerializerPackNumber.INSTANCE.put(out, obj.groups.length);
				for (UUID groupId : obj.groups) {
					FastMeta.META_UUID.serialize(context, groupId, out);
				}
			}

			@Override
			public ClientApiSafeSendAccessGroupForClientArguments deserialize(MetaContext context, DataIn in) {
				try {
					UUID uid = FastMeta.META_UUID.deserialize(context, in);
					int arraySize = DeserializerPackNumber.INSTANCE.put(in).intValue();
					// A count that turns negative after intValue is refused here and reported as a
					// body error through the catch below.
					if (arraySize < 0) throw new IllegalArgumentException("Negative array size: " + arraySize);
					// Capacity is capped at 16, so a declared count of 500 starts with room for 16
					// and the list grows only as UUIDs are actually read.
					List<UUID> groupList = new ArrayList<>(Math.min(arraySize, 16));
					for (int i = 0; i < arraySize; i++) {
						groupList.add(FastMeta.META_UUID.deserialize(context, in));
					}
					UUID[] groups = groupList.toArray(new UUID[0]);
					return new ClientApiSafeSendAccessGroupForClientArguments(uid, groups);
				} catch (Exception e) {
					throw new SecurityConnectionDropException("Body error: " + e.getMessage());
				}
			}
		};

	public static final FastMetaType<ClientApiSafeSendAccessGroupForClientArguments> META =
		new FastMetaType<ClientApiSafeSendAccessGroupForClientArguments>() {

			@Override
			public void serialize(
				MetaContext context,
				ClientApiSafeSendAccessGroupForClientArguments obj,
				DataOut out
			) {
				META_BODY.serialize(context, obj, out);
			}

			@Override
			public ClientApiSafeSendAccessGroupForClientArguments deserialize(MetaContext context, DataIn in) {
				try {
					// Only exceptions that the body has not already wrapped get the "Hierarchy
					// error" prefix.
					return META_BODY.deserialize(context, in);
				} catch (SecurityConnectionDropException se) {
					throw se;
				} catch (Exception e) {
					throw new SecurityConnectionDropException("Hierarchy error: " + e.getMessage());
				}
			}
		};

	protected final UUID uid;
	protected final UUID[] groups;

	public ClientApiSafeSendAccessGroupForClientArguments(UUID uid, UUID[] groups) {
		if (groups == null) throw new NullPointerException("Field 'groups' cannot be null.");
		this.uid = uid;
		this.groups = groups;
	}

	public UUID getUid() {
		return uid;
	}

	public UUID[] getGroups() {
		return groups;
	}

	/**
	 * Matches by UUID.equals, so a different UUID instance with the same value is found. A null
	 * argument matches a null element.
	 */
	public boolean groupsContains(UUID el) {
		// The groups array is scanned on each call.
		return Arrays.asList(groups).contains(el);
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || !(o instanceof ClientApiSafeSendAccessGroupForClientArguments)) return false;
		ClientApiSafeSendAccessGroupForClientArguments that =
			(ClientApiSafeSendAccessGroupForClientArguments) o;
		return Objects.equals(uid, that.uid) && Arrays.equals(groups, that.groups);
	}

	@Override
	public int hashCode() {
		// Uses the array's content hash so that instances equal under Arrays.equals in equals
		// produce the same hash.
		return Objects.hash(uid, Arrays.hashCode(groups));
	}

	@Override
	public String toString() {
		return toString2();
	}

	@Override
	public AString toAString(AString sb) {
		sb.add("ClientApiSafeSendAccessGroupForClientArguments(");
		sb.add("uid:");
		sb.add(uid);
		sb.add(", ");
		sb.add("groups:");
		sb.add(groups);
		sb.add(')');
		return sb;
	}
}
