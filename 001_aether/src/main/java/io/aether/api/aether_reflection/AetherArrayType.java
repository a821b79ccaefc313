/*
 * Describes an array type by its id, an optional docId and the id of its element type, and
 * converts it to and from a packed binary form. META_BODY writes a one-byte presence mask and then
 * packed numbers, and reads them back in the same order. META delegates to META_BODY so that any
 * read failure reaches the caller as a SecurityConnectionDropException. getAetherTypeId returns 2,
 * which separates this descriptor from AetherBaseType's 1.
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

public class AetherArrayType extends AetherTypeDescriptor implements ToString, FastMetaHierarchyType {
	/** Identifies an array type descriptor. */
	@Override
	public int getAetherTypeId() {
		// Kind number for array descriptors. It differs from the 1 returned by AetherBaseType, so
		// the two kinds can be told apart.
		return 2;
	}

	public static final FastMetaType<AetherArrayType> META_BODY = new FastMetaType<AetherArrayType>() {
		@Override
		public void serialize(MetaContext context, AetherArrayType obj, DataOut out) {
			// Bit 0 is set when docId is absent. With docId null the stream is mask 1, id,
			// elementTypeId. With docId 7 it is mask 0, id, 7, elementTypeId.
			byte mask = 0;
			if (obj.docId == null)
				mask |= 1;
			out.writeByte(mask);
			SerializerPackNumber.INSTANCE.put(out, obj.id);
			if (obj.docId != null)
				SerializerPackNumber.INSTANCE.put(out, obj.docId);
			SerializerPackNumber.INSTANCE.put(out, obj.elementTypeId);
		}

		@Override
		public AetherArrayType deserialize(MetaContext context, DataIn in) {
			try {
				byte mask = in.readByte();
				long id = DeserializerPackNumber.INSTANCE.put(in).longValue();
				Long docId;
				// A clear bit 0 means a docId follows id. The read order must mirror serialize
				// exactly, or every later number is taken from the wrong position.
				if ((mask & 1) == 0)
					docId = DeserializerPackNumber.INSTANCE.put(in).longValue();
				else
					docId = null;
				long elementTypeId = DeserializerPackNumber.INSTANCE.put(in).longValue();
				return new AetherArrayType(id, docId, elementTypeId);
			} catch (Exception e) {
				// Any exception raised while reading is turned into a connection-drop exception
				// that keeps the cause's message.
				throw new SecurityConnectionDropException("Body error: " + e.getMessage());
			}
		}
	};
	public static final FastMetaType<AetherArrayType> META = new FastMetaType<AetherArrayType>() {
		@Override
		public void serialize(MetaContext context, AetherArrayType obj, DataOut out) {
			META_BODY.serialize(context, obj, out);
		}

		@Override
		public AetherArrayType deserialize(MetaContext context, DataIn in) {
			try {
				return META_BODY.deserialize(context, in);
			} catch (SecurityConnectionDropException se) {
				throw se;
			} catch (Exception e) {
				throw new SecurityConnectionDropException("Hierarchy error: " + e.getMessage());
			}
		}
	};

	protected final @Pack long elementTypeId;

	public AetherArrayType(@Pack long id, @Pack Long docId, @Pack long elementTypeId) {
		super(id, docId);
		this.elementTypeId = elementTypeId;
	}

	public long getElementTypeId() {
		return elementTypeId;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o)
			return true;
		if (o == null || !(o instanceof AetherArrayType))
			return false;
		AetherArrayType that = (AetherArrayType) o;
		// The result depends on super.equals as well as on id, docId and elementTypeId. Because
		// the check is instanceof, a subclass instance can also match.
		return super.equals(o) && Objects.equals(id, that.id) && Objects.equals(docId, that.docId)
				&& Objects.equals(elementTypeId, that.elementTypeId);
	}

	@Override
	public int hashCode() {
		// Hashes the same fields that equals compares, so equal descriptors produce equal hashes.
		return Objects.hash(super.hashCode(), id, docId, elementTypeId);
	}

	@Override
	public String toString() {
		return toString2();
	}

	@Override
	public AString toAString(AString sb) {
		// Produces text such as AetherArrayType(id:5, docId:7, elementTypeId:3).
		sb.add("AetherArrayType(");
		sb.add("id:");
		sb.add(id);
		sb.add(", ");
		sb.add("docId:");
		sb.add(docId);
		sb.add(", ");
		sb.add("elementTypeId:");
		sb.add(elementTypeId);
		sb.add(')');
		return sb;
	}
}
