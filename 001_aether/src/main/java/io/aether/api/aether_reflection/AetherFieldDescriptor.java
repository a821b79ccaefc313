/*
 * Describes a single field as a nameId, a typeId and an optional docId, and converts it to and
 * from packed binary. Unlike the type descriptors, it has no superclass, and docId is the last
 * value on the wire rather than the second. META_BODY writes a mask byte and then the packed
 * numbers. META wraps META_BODY so that decode failures always come out as
 * SecurityConnectionDropException.
 */
package io.aether.api.aether_reflection;

import io.aether.net.fastMeta.DeserializerPackNumber;
import io.aether.net.fastMeta.FastMetaType;
import io.aether.net.fastMeta.MNullable;
import io.aether.net.fastMeta.MetaContext;
import io.aether.net.fastMeta.Pack;
import io.aether.net.fastMeta.SecurityConnectionDropException;
import io.aether.net.fastMeta.SerializerPackNumber;
import io.aether.utils.AString;
import io.aether.utils.ToString;
import io.aether.utils.dataio.DataIn;
import io.aether.utils.dataio.DataOut;

import java.util.Objects;

public class AetherFieldDescriptor implements ToString {
	public static final FastMetaType<AetherFieldDescriptor> META_BODY = new FastMetaType<AetherFieldDescriptor>() {
		@Override
		public void serialize(MetaContext context, AetherFieldDescriptor obj, DataOut out) {
			// Bit 0 is set when docId is null. For nameId 3, typeId 8 and docId 5 the stream is
			// mask 0, 3, 8, 5. With docId null it is mask 1, 3, 8.
			byte mask = 0;
			if (obj.docId == null)
				mask |= 1;
			out.writeByte(mask);
			SerializerPackNumber.INSTANCE.put(out, obj.nameId);
			SerializerPackNumber.INSTANCE.put(out, obj.typeId);
			if (obj.docId != null)
				SerializerPackNumber.INSTANCE.put(out, obj.docId);
		}

		@Override
		public AetherFieldDescriptor deserialize(MetaContext context, DataIn in) {
			try {
				byte mask = in.readByte();
				long nameId = DeserializerPackNumber.INSTANCE.put(in).longValue();
				long typeId = DeserializerPackNumber.INSTANCE.put(in).longValue();
				Long docId;
				// docId is read after both ids and only when bit 0 is clear. This mirrors
				// serialize, which writes docId last.
				if ((mask & 1) == 0)
					docId = DeserializerPackNumber.INSTANCE.put(in).longValue();
				else
					docId = null;
				return new AetherFieldDescriptor(nameId, typeId, docId);
			} catch (Exception e) {
				// Any exception during reading becomes a connection-drop exception that carries
				// the original message.
				throw new SecurityConnectionDropException("Body error: " + e.getMessage());
			}
		}
	};
	public static final FastMetaType<AetherFieldDescriptor> META = new FastMetaType<AetherFieldDescriptor>() {
		@Override
		public void serialize(MetaContext context, AetherFieldDescriptor obj, DataOut out) {
			META_BODY.serialize(context, obj, out);
		}

		@Override
		public AetherFieldDescriptor deserialize(MetaContext context, DataIn in) {
			try {
				return META_BODY.deserialize(context, in);
			} catch (SecurityConnectionDropException se) {
				// Drop exceptions pass through untouched. Anything else is rewrapped with a
				// "Hierarchy error" prefix.
				throw se;
			} catch (Exception e) {
				throw new SecurityConnectionDropException("Hierarchy error: " + e.getMessage());
			}
		}
	};

	protected final @Pack long nameId;
	protected final @Pack long typeId;
	/**
	 * May be null. Null is encoded only through mask bit 0 and takes no space in the stream.
	 */
	@MNullable
	protected final @Pack Long docId;

	public AetherFieldDescriptor(@Pack long nameId, @Pack long typeId, @Pack Long docId) {
		this.nameId = nameId;
		this.typeId = typeId;
		this.docId = docId;
	}

	public long getNameId() {
		return nameId;
	}

	public long getTypeId() {
		return typeId;
	}

	public Long getDocId() {
		return docId;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o)
			return true;
		if (o == null || !(o instanceof AetherFieldDescriptor))
			return false;
		AetherFieldDescriptor that = (AetherFieldDescriptor) o;
		// Equality covers all three fields. Objects.equals treats two null docIds as equal.
		return Objects.equals(nameId, that.nameId) && Objects.equals(typeId, that.typeId)
				&& Objects.equals(docId, that.docId);
	}

	@Override
	public int hashCode() {
		// Hashes the same three fields that equals compares.
		return Objects.hash(nameId, typeId, docId);
	}

	@Override
	public String toString() {
		return toString2();
	}

	@Override
	public AString toAString(AString sb) {
		// Produces text such as AetherFieldDescriptor(nameId:3, typeId:8, docId:5).
		sb.add("AetherFieldDescriptor(");
		sb.add("nameId:");
		sb.add(nameId);
		sb.add(", ");
		sb.add("typeId:");
		sb.add(typeId);
		sb.add(", ");
		sb.add("docId:");
		sb.add(docId);
		sb.add(')');
		return sb;
	}
}
