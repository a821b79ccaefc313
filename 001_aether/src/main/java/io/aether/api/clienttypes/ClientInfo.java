/*
 * Holds a client's identifier, its Cloud and an array of CloudWeight entries, together with the
 * binary codec for them. META_BODY writes the fields in one fixed order (uid, cloud, weight count,
 * weights) and reads them back in the same order. META delegates to META_BODY and turns every read
 * failure into a SecurityConnectionDropException.
 */
package io.aether.api.clienttypes;

import io.aether.api.common.Cloud;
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
import java.util.Objects;
import java.util.UUID;

/**
* Информация о клиенте
 */
public class ClientInfo implements ToString {
	public static final FastMetaType<ClientInfo> META_BODY = new FastMetaType<>() {
		@Override
		public void serialize(MetaContext __context, ClientInfo __item, DataOut __out) {
			FastMeta.META_UUID.serialize(__context, __item.uid, __out);
			Cloud.META.serialize(__context, __item.cloud, __out);
			// The weight count goes out as a packed number ahead of the entries, so the reader
			// knows how many CloudWeight bodies follow. An empty array writes a count of zero and
			// no entries.
			SerializerPackNumber.INSTANCE.put(__out, __item.weights.length);
			for (var weight : __item.weights) {
				CloudWeight.META.serialize(__context, weight, __out);
			}
		}
		@Override
		public ClientInfo deserialize(MetaContext __context, DataIn __in) {
			// Reads must mirror the serialize order exactly. Any exception here, including one
			// from a nested codec, is rethrown as SecurityConnectionDropException with a "Body
			// error: " prefix.
			try {
				var uid = FastMeta.META_UUID.deserialize(__context, __in);
				var cloud = io.aether.api.common.Cloud.META.deserialize(__context, __in);
				var weightsSize = DeserializerPackNumber.INSTANCE.put(__in).intValue();
				var weightsList = new ArrayList<CloudWeight>();
				for (int i=0; i<weightsSize; i++) {
					weightsList.add(CloudWeight.META.deserialize(__context, __in));
				}
				// A count of zero yields an empty array rather than null, so decoded data passes
				// the constructor's null check on weights.
				var weights = weightsList.toArray(new CloudWeight[0]);
				return new ClientInfo(uid, cloud, weights);
			} catch (Exception e) {
				throw new SecurityConnectionDropException("Body error: "+e.getMessage());
			}
		}
	};

	public static final FastMetaType<ClientInfo> META = new FastMetaType<>() {
		@Override
		public void serialize(MetaContext context, ClientInfo item, DataOut out) {
			META_BODY.serialize(context, item, out);
		}

		@Override
		public ClientInfo deserialize(MetaContext context, DataIn in) {
			// Exceptions already converted by META_BODY pass through unchanged. Anything else is
			// wrapped with the "Hierarchy error: " prefix.
			try {
				return META_BODY.deserialize(context, in);
			} catch (SecurityConnectionDropException se) {
				throw se;
			} catch (Exception e) {
				throw new SecurityConnectionDropException("Hierarchy error: " + e.getMessage());
			}
		}
	}
	;

	protected final UUID uid;
	protected final Cloud cloud;
	protected final CloudWeight[] weights;

	/**
	 * cloud and weights are required, but uid is not checked and may be null.
	 */
	public ClientInfo(UUID uid, Cloud cloud, CloudWeight[] weights) {
		if (cloud == null) throw new NullPointerException("Field 'cloud' cannot be null.");
		if (weights == null) throw new NullPointerException("Field 'weights' cannot be null.");
		this.uid = uid;
		this.cloud = cloud;
		this.weights = weights;
	}

	public UUID getUid() {
		return uid;
	}

	public Cloud getCloud() {
		return cloud;
	}

	public CloudWeight[] getWeights() {
		return weights;
	}

	/**
	 * This is a linear scan using CloudWeight.equals, so a match depends on the sid and weight
	 * values, not on object identity.
	 */
	public boolean weightsContains(CloudWeight el) {
		return Arrays.asList(weights).contains(el);
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || !(o instanceof ClientInfo)) return false;
		var that = (ClientInfo) o;
		// Arrays.equals compares weights element by element and in order, which matches the
		// Arrays.hashCode used in hashCode.
		return Objects.equals(uid, that.uid) && Objects.equals(cloud, that.cloud) && Arrays.equals(weights, that.weights);
	}

	@Override
	public int hashCode() {
		return Objects.hash(uid, cloud, Arrays.hashCode(weights));
	}

	@Override
	public String toString() {
		return toString2();
	}

	@Override
	public AString toAString(AString sb) {
		sb.add("ClientInfo(");
		sb.add("uid:");
		sb.add(uid);
		sb.add(", ");
		sb.add("cloud:");
		sb.add(cloud);
		sb.add(", ");
		sb.add("weights:");
		sb.add(weights);
		sb.add(')');
		return sb;
	}
}
