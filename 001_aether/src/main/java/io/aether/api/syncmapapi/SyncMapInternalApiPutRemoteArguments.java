/*
 * Holds the single SyncPut argument of putRemote and defines its codecs. META_BODY writes only the
 * SyncPut encoding, with no tag or length. META delegates to META_BODY, lets
 * SecurityConnectionDropException pass through, and wraps any other error. Equality and hash
 * follow the SyncPut value.
 */
package io.aether.api.syncmapapi;

import io.aether.net.fastMeta.FastMetaType;
import io.aether.net.fastMeta.MetaContext;
import io.aether.net.fastMeta.SecurityConnectionDropException;
import io.aether.utils.AString;
import io.aether.utils.ToString;
import io.aether.utils.dataio.DataIn;
import io.aether.utils.dataio.DataOut;

import java.util.Objects;

public class SyncMapInternalApiPutRemoteArguments implements ToString {
	public static final FastMetaType<SyncMapInternalApiPutRemoteArguments> META_BODY = new FastMetaType<SyncMapInternalApiPutRemoteArguments>() {
		@Override
		public void serialize(MetaContext ctx, SyncMapInternalApiPutRemoteArguments obj, DataOut out) {
			SyncPut.META.serialize(ctx, obj.data, out);
		}

		@Override
		public SyncMapInternalApiPutRemoteArguments deserialize(MetaContext ctx, DataIn in) {
			// Any failure, including one from SyncPut.META, becomes a
			// SecurityConnectionDropException with the prefix "Body error".
			try {
				SyncPut data = SyncPut.META.deserialize(ctx, in);
				return new SyncMapInternalApiPutRemoteArguments(data);
			} catch (Exception e) {
				throw new SecurityConnectionDropException("Body error: " + e.getMessage());
			}
		}
	};

	public static final FastMetaType<SyncMapInternalApiPutRemoteArguments> META = new FastMetaType<SyncMapInternalApiPutRemoteArguments>() {
		@Override
		public void serialize(MetaContext ctx, SyncMapInternalApiPutRemoteArguments obj, DataOut out) {
			SyncMapInternalApiPutRemoteArguments.META_BODY.serialize(ctx, obj, out);
		}

		@Override
		public SyncMapInternalApiPutRemoteArguments deserialize(MetaContext ctx, DataIn in) {
			try {
				return SyncMapInternalApiPutRemoteArguments.META_BODY.deserialize(ctx, in);
			} catch (SecurityConnectionDropException se) {
				throw se;
			} catch (Exception e) {
				throw new SecurityConnectionDropException("Hierarchy error: " + e.getMessage());
			}
		}
	};

	protected final SyncPut data;

	public SyncMapInternalApiPutRemoteArguments(SyncPut data) {
		// Rejecting null here means getData, equals and toAString never see a null data value.
		if (data == null) {
			throw new NullPointerException("Field 'data' cannot be null.");
		}
		this.data = data;
	}

	public SyncPut getData() {
		return data;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (o != null && o instanceof SyncMapInternalApiPutRemoteArguments) {
			SyncMapInternalApiPutRemoteArguments that = (SyncMapInternalApiPutRemoteArguments) o;
			return Objects.equals(data, that.data);
		}
		return false;
	}

	@Override
	public int hashCode() {
		return Objects.hash(data);
	}

	@Override
	public String toString() {
		return toString2();
	}

	@Override
	public AString toAString(AString sb) {
		sb.add("SyncMapInternalApiPutRemoteArguments(");
		sb.add("data:");
		sb.add(data);
		sb.add(')');
		return sb;
	}
}
