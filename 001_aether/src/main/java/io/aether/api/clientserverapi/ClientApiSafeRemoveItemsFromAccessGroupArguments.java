/*
 * Pairs one UUID id with an array of group UUIDs as the arguments of a single call and handles
 * their binary form. META_BODY writes the id, then a packed count, then each group UUID, and reads
 * them back in that order, refusing a negative count. META wraps it without adding bytes and
 * converts any other exception into SecurityConnectionDropException, so bad input closes the
 * connection. Both fields are final, and comparison uses the array's contents.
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

public class ClientApiSafeRemoveItemsFromAccessGroupArguments implements ToString {
	public static final FastMetaType<ClientApiSafeRemoveItemsFromAccessGroupArguments> META_BODY = new FastMetaType<>() {

		@Override
		public void serialize(final MetaContext serializeContext, final ClientApiSafeRemoveItemsFromAccessGroupArguments obj, final DataOut out) {
			FastMeta.META_UUID.serialize(serializeContext, obj.id, out);
			// An empty groups array still writes its count of zero, so the reader knows no UUIDs
			// follow for this message.
			SerializerPackNumber.INSTANCE.put(out, obj.groups.length);
			for (final UUID element : obj.groups) {
				FastMeta.META_UUID.serialize(serializeContext, element, out);
			}
		}

		@Override
		public ClientApiSafeRemoveItemsFromAccessGroupArguments deserialize(final MetaContext serializeContext, final DataIn in) {
			try {
				final UUID id = FastMeta.META_UUID.deserialize(serializeContext, in);
				// The count is read right after the id. If the stream runs out or the number is
				// negative, the catch below turns the failure into a Body error.
				final int arraySize = DeserializerPackNumber.INSTANCE.put(in).intValue();
				if (arraySize < 0) {
					throw new IllegalArgumentException("Negative array size: " + arraySize);
				}
				// The list is filled one UUID at a time. A failure midway throws out of the loop,
				// and the partial list is never returned.
				final List<UUID> groupsList = new ArrayList<>();
				for (int i = 0; i < arraySize; i++) {
					groupsList.add(FastMeta.META_UUID.deserialize(serializeContext, in));
				}
				final UUID[] groups = groupsList.toArray(new UUID[0]);
				return new ClientApiSafeRemoveItemsFromAccessGroupArguments(id, groups);
			} catch (Exception e) {
				throw new SecurityConnectionDropException("Body error: " + e.getMessage());
			}
		}
	};

	public static final FastMetaType<ClientApiSafeRemoveItemsFromAccessGroupArguments> META = new FastMetaType<>() {
		@Override
		public void serialize(final MetaContext serializeContext, final ClientApiSafeRemoveItemsFromAccessGroupArguments obj, final DataOut out) {
			ClientApiSafeRemoveItemsFromAccessGroupArguments.META_BODY.serialize(serializeContext, obj, out);
		}

		@Override
		public ClientApiSafeRemoveItemsFromAccessGroupArguments deserialize(final MetaContext serializeContext, final DataIn in) {
			// Catching SecurityConnectionDropException first keeps the body's own message. Any
			// other exception gets the Hierarchy error prefix.
			try {
				return ClientApiSafeRemoveItemsFromAccessGroupArguments.META_BODY.deserialize(serializeContext, in);
			} catch (SecurityConnectionDropException se) {
				throw se;
			} catch (Exception e) {
				throw new SecurityConnectionDropException("Hierarchy error: " + e.getMessage());
			}
		}
	};

	protected final UUID id;

	protected final UUID[] groups;

	/**
	 * Only groups is null-checked; id is stored as given.
	 */
	public ClientApiSafeRemoveItemsFromAccessGroupArguments(final UUID id, final UUID[] groups) {
		if (groups == null) {
			throw new NullPointerException("Field 'groups' cannot be null.");
		}
		this.id = id;
		this.groups = groups;
	}

	public UUID getId() {
		return this.id;
	}

	public UUID[] getGroups() {
		return this.groups;
	}

	/**
	 * For example, with groups {g1, g2}, groupsContains(g2) is true and groupsContains(g3) is
	 * false; matching uses UUID.equals.
	 */
	public boolean groupsContains(final UUID el) {
		return Arrays.asList(this.groups).contains(el);
	}

	@Override
	public boolean equals(final Object o) {
		if (this == o) {
			return true;
		}
		if ((o == null) || !(o instanceof ClientApiSafeRemoveItemsFromAccessGroupArguments)) {
			return false;
		}
		final ClientApiSafeRemoveItemsFromAccessGroupArguments that = (ClientApiSafeRemoveItemsFromAccessGroupArguments) o;
		// Both the id and every group position must match. Objects.equals lets a null id equal
		// another null id.
		return Objects.equals(this.id, that.id) && Arrays.equals(this.groups, that.groups);
	}

	@Override
	public int hashCode() {
		return Objects.hash(this.id, Arrays.hashCode(this.groups));
	}

	@Override
	public String toString() {
		return toString2();
	}

	@Override
	public AString toAString(final AString sb) {
		// Produces text of the form ClientApiSafeRemoveItemsFromAccessGroupArguments(id:...,
		// groups:...).
		sb.add("ClientApiSafeRemoveItemsFromAccessGroupArguments(");
		sb.add("id:");
		sb.add(this.id);
		sb.add(", ");
		sb.add("groups:");
		sb.add(this.groups);
		sb.add(')');
		return sb;
	}
}
