/*
 * Value returned by a finished registration: two UUIDs named alias and uid, plus a Cloud that must
 * not be null. META_BODY writes alias, uid, then cloud in that fixed order and reads them back in
 * the same order, and META delegates to it unchanged. equals, hashCode and toString all cover the
 * same three fields, so instances compare and print by content.
 */
package io.aether.api.clientserverregapi;

import io.aether.api.common.Cloud;
import io.aether.net.fastMeta.FastFutureContext;
import io.aether.net.fastMeta.FastMeta;
import io.aether.net.fastMeta.FastMetaType;
import io.aether.utils.AString;
import io.aether.utils.ToString;
import io.aether.utils.dataio.DataIn;
import io.aether.utils.dataio.DataOut;

import java.util.Objects;
import java.util.UUID;

public class FinishResult implements ToString {
	/**
	 * This field order is the wire format. Reordering the three calls on either side breaks
	 * compatibility with peers.
	 */
	public static final FastMetaType<FinishResult> META_BODY = new FastMetaType<FinishResult>() {
		@Override public void serialize(FastFutureContext serializeContext, FinishResult obj, DataOut out) {
			FastMeta.META_UUID.serialize(serializeContext, obj.alias, out);
			FastMeta.META_UUID.serialize(serializeContext, obj.uid, out);
			Cloud.META.serialize(serializeContext, obj.cloud, out);
		}
		@Override public FinishResult deserialize(FastFutureContext serializeContext, DataIn in) {
			UUID alias = FastMeta.META_UUID.deserialize(serializeContext, in);
			UUID uid = FastMeta.META_UUID.deserialize(serializeContext, in);
			Cloud cloud = Cloud.META.deserialize(serializeContext, in);
			return new FinishResult(alias, uid, cloud);
		}
	};
	public static final FastMetaType<FinishResult> META = new FastMetaType<FinishResult>() {
		@Override public void serialize(FastFutureContext serializeContext, FinishResult obj, DataOut out) { META_BODY.serialize(serializeContext, obj, out); }
		@Override public FinishResult deserialize(FastFutureContext serializeContext, DataIn in) { return META_BODY.deserialize(serializeContext, in); }
	};
	protected final UUID alias;
	protected final UUID uid;
	protected final Cloud cloud;
	public FinishResult(UUID alias, UUID uid, Cloud cloud) {
		// Only cloud is checked. alias and uid may be null, and equals and hashCode handle that
		// through Objects.equals and Objects.hash.
		if(cloud == null) throw new NullPointerException("Field 'cloud' cannot be null.");
		this.alias = alias;
		this.uid = uid;
		this.cloud = cloud;
		
	}
	public UUID getAlias() { return alias; }
	public UUID getUid() { return uid; }
	public Cloud getCloud() { return cloud; }
	@Override public boolean equals(Object o) {
		if(this == o) return true;
		// instanceof already rejects null. It also lets a subclass compare equal to a FinishResult
		// that has the same fields.
		if(o == null || !(o instanceof FinishResult)) return false;
		var that = (FinishResult) o;
		return Objects.equals(alias, that.alias)
			&& Objects.equals(uid, that.uid)
			&& Objects.equals(cloud, that.cloud);
	}
	@Override public int hashCode() { return Objects.hash(alias, uid, cloud); }
	@Override public String toString() { return toString2(); };
	@Override public void toString(AString sb) {
		sb.add("FinishResult").add('(');
		sb.add("alias").add(':').add(alias);
		sb.add(", ").add("uid").add(':').add(uid);
		sb.add(", ").add("cloud").add(':').add(cloud);
		sb.add(')');
	}
}
