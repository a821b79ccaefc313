/*
 * Carries a uid and an array of group UUIDs as the arguments of one call and converts them to and
 * from bytes. The wire layout is the uid, then a packed element count from SerializerPackNumber,
 * then that many UUIDs. Reading follows the same order and rejects a negative count. META passes
 * the work to META_BODY and reports any failure as SecurityConnectionDropException. Equality and
 * hashing combine the uid with the array's contents.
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

public class ClientApiSafeRemoveAccessGroupsFromClientArguments implements ToString {
	public static final FastMetaType<ClientApiSafeRemoveAccessGroupsFromClientArguments> META_BODY = new FastMetaType<>() {

		@Override
		public void serialize(final MetaContext serializeContext, final ClientApiSafeRemoveAccessGroupsFromClientArguments obj, final DataOut out) {
			// The written order is uid, count, groups, and deserialize depends on exactly this
			// sequence. For two groups the stream holds the uid, the count 2, then the two group
			// UUIDs.
			FastMeta.META_UUID.serialize(serializeContext, obj.uid, out);
			SerializerPackNumber.INSTANCE.put(out, obj.groups.length);
			for (final UUID element : obj.groups) {
				FastMeta.META_UUID.serialize(serializeContext, element, out);
			}
		}

		@Override
		public ClientApiSafeRemoveAccessGroupsFromClientArguments deserialize(final MetaContext serializeContext, final DataIn in) {
			try {
				final UUID uid = FastMeta.META_UUID.deserialize(serializeContext, in);
				final int arraySize = DeserializerPackNumber.INSTANCE.put(in).intValue();
				// Without this check a negative count would skip the loop and return an empty
				// groups array. Throwing instead ends in the catch and drops the connection.
				if (arraySize < 0) {
					throw new IllegalArgumentException("Negative array size: " + arraySize);
				}
				final List<UUID> groupsList = new ArrayList<>();
				for (int i = 0; i < arraySize; i++) {
					groupsList.add(FastMeta.META_UUID.deserialize(serializeContext, in));
				}
				// Calling toArray with a zero-length array allocates a UUID array of exactly the
				// list's size.
				final UUID[] groups = groupsList.toArray(new UUID[0]);
				return new ClientApiSafeRemoveAccessGroupsFromClientArguments(uid, groups);
			} catch (Exception e) {
				// Every failure while reading, including a short stream or the negative-count
				// check, is reported with the Body error prefix.
				throw new SecurityConnectionDropException("Body error: " + e.getMessage());
			}
		}
	};

	public static final FastMetaType<ClientApiSafeRemoveAccessGroupsFromClientArguments> META = new FastMetaType<>() {
		@Override
		public void serialize(final MetaContext serializeContext, final ClientApiSafeRemoveAccessGroupsFromClientArguments obj, final DataOut out) {
			ClientApiSafeRemoveAccessGroupsFromClientArguments.META_BODY.serialize(serializeContext, obj, out);
		}

		@Override
		public ClientApiSafeRemoveAccessGroupsFromClientArguments deserialize(final MetaContext serializeContext, final DataIn in) {
			try {
				return ClientApiSafeRemoveAccessGroupsFromClientArguments.META_BODY.deserialize(serializeContext, in);
			} catch (SecurityConnectionDropException se) {
				// Rethrown unwrapped, so only exceptions that were not already converted gain the
				// Hierarchy error prefix.
				throw se;
			} catch (Exception e) {
				throw new SecurityConnectionDropException("Hierarchy error: " + e.getMessage());
			}
		}
	};

	protected final UUID uid;

	protected final UUID[] groups;

	/**
	 * groups must be non-null, though it may be empty; uid is not checked here.
	 */
	public ClientApiSafeRemoveAccessGroupsFromClientArguments(final UUID uid, final UUID[] groups) {
		if (groups == null) {
			throw new NullPointerException("Field 'groups' cannot be null.");
		}
		this.uid = uid;
		this.groups = groups;
	}

	public UUID getUid() {
		return this.uid;
	}

	public UUID[] getGroups() {
		return this.groups;
	}

	/**
	 * Each call builds a list view and scans it in order, so the cost grows with the number of
	 * groups.
	 */
	public boolean groupsContains(final UUID el) {
		return Arrays.asList(this.groups).contains(el);
	}

	@Override
	public boolean equals(final Object o) {
		if (this == o) {
			return true;
		}
		if ((o == null) || !(o instanceof ClientApiSafeRemoveAccessGroupsFromClientArguments)) {
			return false;
		}
		final ClientApiSafeRemoveAccessGroupsFromClientArguments that = (ClientApiSafeRemoveAccessGroupsFromClientArguments) o;
		// Group order matters here. With the same uid, groups {a, b} and {b, a} compare unequal,
		// because Arrays.equals checks position by position.
		return Objects.equals(this.uid, that.uid) && Arrays.equals(this.groups, that.groups);
	}

	@Override
	public int hashCode() {
		// Hashes the array's contents so that equal instances built from different arrays get the
		// same hash.
		return Objects.hash(this.uid, Arrays.hashCode(this.groups));
	}

	@Override
	public String toString() {
		return toString2();
	}

	@Override
	public AString toAString(final AString sb) {
		sb.add("ClientApiSafeRemoveAccessGroupsFromClientArguments(");
		sb.add("uid:");
		sb.add(this.uid);
		sb.add(", ");
		sb.add("groups:");
		sb.add(this.groups);
		sb.add(')');
		return sb;
	}
}
