/*
 * Carries an array of UUIDs as the arguments of one call and converts it to and from bytes. The
 * encoding is a packed count written by SerializerPackNumber, followed by that many UUIDs.
 * Decoding reads the count, rejects a negative one, then reads exactly that many UUIDs. META
 * passes the work to META_BODY and turns any other exception into SecurityConnectionDropException,
 * so malformed input ends the connection. Equality and hashing compare the array's contents, not
 * its identity.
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

public class ClientApiSafeNewChildrenArguments implements ToString {
	public static final FastMetaType<ClientApiSafeNewChildrenArguments> META_BODY = new FastMetaType<>() {

		@Override
		public void serialize(final MetaContext serializeContext, final ClientApiSafeNewChildrenArguments obj, final DataOut out) {
			// The count goes first so the reader knows how many UUIDs follow. An empty array
			// writes just a count of zero and no UUIDs.
			SerializerPackNumber.INSTANCE.put(out, obj.uids.length);
			for (final UUID element : obj.uids) {
				FastMeta.META_UUID.serialize(serializeContext, element, out);
			}
		}

		@Override
		public ClientApiSafeNewChildrenArguments deserialize(final MetaContext serializeContext, final DataIn in) {
			try {
				// A negative count would leave the loop unrun and quietly yield an empty array. It
				// is rejected instead, and through the catch below the connection is dropped.
				final int arraySize = DeserializerPackNumber.INSTANCE.put(in).intValue();
				if (arraySize < 0) {
					throw new IllegalArgumentException("Negative array size: " + arraySize);
				}
				// The list starts empty and grows by one element per UUID read; its capacity is
				// not taken from arraySize up front.
				final List<UUID> uidsList = new ArrayList<>();
				for (int i = 0; i < arraySize; i++) {
					uidsList.add(FastMeta.META_UUID.deserialize(serializeContext, in));
				}
				final UUID[] uids = uidsList.toArray(new UUID[0]);
				return new ClientApiSafeNewChildrenArguments(uids);
			} catch (Exception e) {
				throw new SecurityConnectionDropException("Body error: " + e.getMessage());
			}
		}
	};

	public static final FastMetaType<ClientApiSafeNewChildrenArguments> META = new FastMetaType<>() {
		@Override
		public void serialize(final MetaContext serializeContext, final ClientApiSafeNewChildrenArguments obj, final DataOut out) {
			ClientApiSafeNewChildrenArguments.META_BODY.serialize(serializeContext, obj, out);
		}

		@Override
		public ClientApiSafeNewChildrenArguments deserialize(final MetaContext serializeContext, final DataIn in) {
			try {
				return ClientApiSafeNewChildrenArguments.META_BODY.deserialize(serializeContext, in);
			} catch (SecurityConnectionDropException se) {
				throw se;
			} catch (Exception e) {
				throw new SecurityConnectionDropException("Hierarchy error: " + e.getMessage());
			}
		}
	};

	protected final UUID[] uids;

	/**
	 * The array is stored as given, not copied, so later changes to it by the caller show through
	 * getUids, equals and serialization.
	 */
	public ClientApiSafeNewChildrenArguments(final UUID[] uids) {
		if (uids == null) {
			throw new NullPointerException("Field 'uids' cannot be null.");
		}
		this.uids = uids;
	}

	public UUID[] getUids() {
		return this.uids;
	}

	/**
	 * Scans a list view in order and compares with equals. For example, with uids {a, b},
	 * uidsContains(b) is true, and a null argument matches only a null element.
	 */
	public boolean uidsContains(final UUID el) {
		return Arrays.asList(this.uids).contains(el);
	}

	@Override
	public boolean equals(final Object o) {
		if (this == o) {
			return true;
		}
		if ((o == null) || !(o instanceof ClientApiSafeNewChildrenArguments)) {
			return false;
		}
		final ClientApiSafeNewChildrenArguments that = (ClientApiSafeNewChildrenArguments) o;
		// Compares element by element. Two instances built from distinct arrays holding the same
		// UUIDs in the same order are equal; the same UUIDs in another order are not.
		return Arrays.equals(this.uids, that.uids);
	}

	@Override
	public int hashCode() {
		// Uses the array's content hash so the hash stays consistent with the content-based
		// equals.
		return Objects.hash(Arrays.hashCode(this.uids));
	}

	@Override
	public String toString() {
		return toString2();
	}

	@Override
	public AString toAString(final AString sb) {
		sb.add("ClientApiSafeNewChildrenArguments(");
		sb.add("uids:");
		sb.add(this.uids);
		sb.add(')');
		return sb;
	}
}
