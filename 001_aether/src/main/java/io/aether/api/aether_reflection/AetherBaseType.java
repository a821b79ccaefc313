/*
 * Describes a basic type by its id, an optional docId and a nameId, and encodes it for the wire.
 * The encoding is a mask byte followed by packed numbers, and decoding reads the same sequence
 * back. META wraps META_BODY so that every decode failure surfaces as a
 * SecurityConnectionDropException. getAetherTypeId returns 1, which marks this kind apart from
 * array descriptors.
 */
package io.aether.api.aether_reflection;

import io.aether.net.fastMeta.DeserializerPackNumber;
import io.aether.net.fastMeta.FastMetaHierarchyType;
import io.aether.net.fastMeta.FastMetaType;
import io.aether.net.fastMeta.MetaContext;
import io.aether.net.fastMeta.Pack;
import io.aether.net.fastMeta.SecurityConnectionDropException;
import io.aether.net.fastMeta.SerializerPackNumber;
import io.aether.utils.AString;
import io.aether.utils.ToString;
import io.aether.utils.dataio.DataIn;
import io.aether.utils.dataio.DataOut;

import java.util.Objects;

public class AetherBaseType extends AetherTypeDescriptor implements ToString, FastMetaHierarchyType {
	/** Identifies a basic type descriptor. */
	@Override
	public int getAetherTypeId() {
		// Kind number 1, distinct from the 2 used by AetherArrayType.
		return 1;
	}

	public static final FastMetaType<AetherBaseType> META_BODY = new FastMetaType<AetherBaseType>() {
		@Override
		public void serialize(MetaContext context, AetherBaseType obj, DataOut out) {
			// Bit 0 of the mask flags a null docId. For example, id 4 with docId null is written
			// as mask 1, 4, nameId, with no docId slot.
			byte mask = 0;
			if (obj.docId == null)
				mask |= 1;
			out.writeByte(mask);
			SerializerPackNumber.INSTANCE.put(out, obj.id);
			if (obj.docId != null)
				SerializerPackNumber.INSTANCE.put(out, obj.docId);
			SerializerPackNumber.INSTANCE.put(out, obj.nameId);
		}

		@Override
		public AetherBaseType deserialize(MetaContext context, DataIn in) {
			try {
				byte mask = in.readByte();
				long id = DeserializerPackNumber.INSTANCE.put(in).longValue();
				Long docId;
				// The docId is read only when bit 0 is clear, matching the conditional write in
				// serialize. The nameId always comes last.
				if ((mask & 1) == 0)
					docId = DeserializerPackNumber.INSTANCE.put(in).longValue();
				else
					docId = null;
				long nameId = DeserializerPackNumber.INSTANCE.put(in).longValue();
				return new AetherBaseType(id, docId, nameId);
			} catch (Exception e) {
				// Read errors of every kind become a connection-drop exception tagged "Body
				// error".
				throw new SecurityConnectionDropException("Body error: " + e.getMessage());
			}
		}
	};
	public static final FastMetaType<AetherBaseType> META = new FastMetaType<AetherBaseType>() {
		@Override
		public void serialize(MetaContext context, AetherBaseType obj, DataOut out) {
			META_BODY.serialize(context, obj, out);
		}

		@Override
		public AetherBaseType deserialize(MetaContext context, DataIn in) {
			try {
				return META_BODY.deserialize(context, in);
			} catch (SecurityConnectionDropException se) {
				// Already-converted drop exceptions are rethrown as they are. Other exceptions get
				// a "Hierarchy error" prefix.
				throw se;
			} catch (Exception e) {
				throw new SecurityConnectionDropException("Hierarchy error: " + e.getMessage());
			}
		}
	};

	protected final @Pack long nameId;

	public AetherBaseType(@Pack long id, @Pack Long docId, @Pack long nameId) {
		super(id, docId);
		this.nameId = nameId;
	}

	public long getNameId() {
		return nameId;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o)
			return true;
		if (o == null || !(o instanceof AetherBaseType))
			return false;
		AetherBaseType that = (AetherBaseType) o;
		// Requires super.equals to agree and then matches id, docId and nameId.
		return super.equals(o) && Objects.equals(id, that.id) && Objects.equals(docId, that.docId)
				&& Objects.equals(nameId, that.nameId);
	}

	@Override
	public int hashCode() {
		// Uses the same fields as equals, keeping hash and equality consistent.
		return Objects.hash(super.hashCode(), id, docId, nameId);
	}

	@Override
	public String toString() {
		return toString2();
	}

	@Override
	public AString toAString(AString sb) {
		// Produces text such as AetherBaseType(id:4, docId:9, nameId:12).
		sb.add("AetherBaseType(");
		sb.add("id:");
		sb.add(id);
		sb.add(", ");
		sb.add("docId:");
		sb.add(docId);
		sb.add(", ");
		sb.add("nameId:");
		sb.add(nameId);
		sb.add(')');
		return sb;
	}
}
