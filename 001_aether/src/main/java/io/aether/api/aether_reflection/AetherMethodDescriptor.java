/*
 * Describes a method as a nameId, an ordered array of argument descriptors, a returnTypeId and an
 * optional docId, and converts it to and from packed binary. On the wire it is a mask byte,
 * nameId, the argument count, each argument encoded through AetherArgumentDescriptor.META, then
 * returnTypeId and, when present, docId. Decoding reads the same order and rebuilds the array from
 * a list. META wraps META_BODY so that failures reach callers as SecurityConnectionDropException.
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


import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

public class AetherMethodDescriptor implements ToString {
	public static final FastMetaType<AetherMethodDescriptor> META_BODY = new FastMetaType<AetherMethodDescriptor>() {
		@Override
		public void serialize(MetaContext context, AetherMethodDescriptor obj, DataOut out) {
			// Bit 0 flags a null docId. docId is the final slot, written after returnTypeId.
			byte mask = 0;
			if (obj.docId == null)
				mask |= 1;
			out.writeByte(mask);
			SerializerPackNumber.INSTANCE.put(out, obj.nameId);
			// The argument count is written before the arguments so the reader knows how many
			// nested descriptors to decode. An empty array writes 0 and no argument data.
			SerializerPackNumber.INSTANCE.put(out, obj.args.length);
			for (AetherArgumentDescriptor arg : obj.args) {
				// Each argument is encoded in array order through its own META, so argument order
				// is kept on the wire.
				AetherArgumentDescriptor.META.serialize(context, arg, out);
			}
			SerializerPackNumber.INSTANCE.put(out, obj.returnTypeId);
			if (obj.docId != null)
				SerializerPackNumber.INSTANCE.put(out, obj.docId);
		}

		@Override
		public AetherMethodDescriptor deserialize(MetaContext context, DataIn in) {
			try {
				byte mask = in.readByte();
				long nameId = DeserializerPackNumber.INSTANCE.put(in).longValue();
				// A count of 2 leads to two nested reads before returnTypeId. A negative count is
				// rejected below.
				int arraySize = DeserializerPackNumber.INSTANCE.put(in).intValue();
				if (arraySize < 0)
					throw new IllegalArgumentException("Negative array size: " + arraySize);
				List<AetherArgumentDescriptor> argsList = new ArrayList<>();
				for (int i = 0; i < arraySize; ++i) {
					// Arguments are collected in a list and then copied into an array of exactly
					// arraySize elements.
					argsList.add(AetherArgumentDescriptor.META.deserialize(context, in));
				}
				AetherArgumentDescriptor[] args = argsList.toArray(new AetherArgumentDescriptor[0]);
				long returnTypeId = DeserializerPackNumber.INSTANCE.put(in).longValue();
				Long docId;
				// docId is read only when bit 0 is clear, and it is read last, matching serialize.
				if ((mask & 1) == 0)
					docId = DeserializerPackNumber.INSTANCE.put(in).longValue();
				else
					docId = null;
				return new AetherMethodDescriptor(nameId, args, returnTypeId, docId);
			} catch (Exception e) {
				// Any failure, including one inside a nested argument read, becomes a "Body error"
				// drop exception.
				throw new SecurityConnectionDropException("Body error: " + e.getMessage());
			}
		}
	};
	public static final FastMetaType<AetherMethodDescriptor> META = new FastMetaType<AetherMethodDescriptor>() {
		@Override
		public void serialize(MetaContext context, AetherMethodDescriptor obj, DataOut out) {
			META_BODY.serialize(context, obj, out);
		}

		@Override
		public AetherMethodDescriptor deserialize(MetaContext context, DataIn in) {
			try {
				return META_BODY.deserialize(context, in);
			} catch (SecurityConnectionDropException se) {
				// Drop exceptions are rethrown as they are. Other exceptions become a "Hierarchy
				// error".
				throw se;
			} catch (Exception e) {
				throw new SecurityConnectionDropException("Hierarchy error: " + e.getMessage());
			}
		}
	};

	protected final @Pack long nameId;
	/**
	 * Never null, since the constructor enforces this. It may be empty. The array is stored as
	 * passed, without a copy.
	 */
	protected final AetherArgumentDescriptor[] args;
	protected final @Pack long returnTypeId;
	@MNullable
	protected final @Pack Long docId;

	public AetherMethodDescriptor(@Pack long nameId, AetherArgumentDescriptor[] args,
			@Pack long returnTypeId, @Pack Long docId) {
		// Rejects a null array up front, because serialize reads args.length and would fail later.
		if (args == null)
			throw new NullPointerException("Field 'args' cannot be null.");
		this.nameId = nameId;
		this.args = args;
		this.returnTypeId = returnTypeId;
		this.docId = docId;
	}

	public long getNameId() {
		return nameId;
	}

	public AetherArgumentDescriptor[] getArgs() {
		return args;
	}

	public boolean argsContains(AetherArgumentDescriptor el) {
		// Wraps the array in a list view and compares elements with their equals. A null argument
		// matches a null entry.
		return Arrays.asList(args).contains(el);
	}

	public long getReturnTypeId() {
		return returnTypeId;
	}

	public Long getDocId() {
		return docId;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o)
			return true;
		if (o == null || !(o instanceof AetherMethodDescriptor))
			return false;
		AetherMethodDescriptor that = (AetherMethodDescriptor) o;
		// Arguments are compared element by element with Arrays.equals, so two arrays with the
		// same descriptors in the same order are equal even when they are different array objects.
		return Objects.equals(nameId, that.nameId) && Arrays.equals(args, that.args)
				&& Objects.equals(returnTypeId, that.returnTypeId) && Objects.equals(docId, that.docId);
	}

	@Override
	public int hashCode() {
		// Arrays.hashCode hashes the argument contents rather than the array's identity, which
		// keeps hashCode consistent with equals.
		return Objects.hash(nameId, Arrays.hashCode(args), returnTypeId, docId);
	}

	@Override
	public String toString() {
		return toString2();
	}

	@Override
	public AString toAString(AString sb) {
		// Produces text such as AetherMethodDescriptor(nameId:2, args:…, returnTypeId:6, docId:1).
		// The args are rendered through AString.add.
		sb.add("AetherMethodDescriptor(");
		sb.add("nameId:");
		sb.add(nameId);
		sb.add(", ");
		sb.add("args:");
		sb.add(args);
		sb.add(", ");
		sb.add("returnTypeId:");
		sb.add(returnTypeId);
		sb.add(", ");
		sb.add("docId:");
		sb.add(docId);
		sb.add(')');
		return sb;
	}
}
