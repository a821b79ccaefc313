/*
 * Holds the hello call's arguments and turns them into bytes and back: a short uidHash, three
 * SignedKey arrays and a short array requestUidHash. On the wire the short comes first. Each array
 * follows as a packed length from SerializerPackNumber and then its elements in order. deserialize
 * reads the same sequence, so the two methods must change together. META_BODY turns any read
 * failure into a SecurityConnectionDropException, and META wraps META_BODY while passing drop
 * exceptions through. Equality and hashing compare array contents, not identities.
 */
package io.aether.api.peerapi;

import io.aether.api.common.SignedKey;
import io.aether.net.fastMeta.DeserializerPackNumber;
import io.aether.net.fastMeta.FastMetaType;
import io.aether.net.fastMeta.MetaContext;
import io.aether.net.fastMeta.SecurityConnectionDropException;
import io.aether.net.fastMeta.SerializerPackNumber;
import io.aether.utils.AString;
import io.aether.utils.ToString;
import io.aether.utils.dataio.DataIn;
import io.aether.utils.dataio.DataOut;

import it.unimi.dsi.fastutil.shorts.ShortArrayList;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Objects;

public class PeerRootApiHelloArguments implements ToString {
	public static final FastMetaType<PeerRootApiHelloArguments> META_BODY = new FastMetaType<PeerRootApiHelloArguments>() {

		@Override
		public void serialize(MetaContext ctx, PeerRootApiHelloArguments obj, DataOut out) {
			// uidHash goes first as a bare short with no length prefix.
			out.writeShort(obj.uidHash);
			// Each array is length-prefixed; an empty array writes only a length of zero, which
			// reads back as an empty array rather than null.
			SerializerPackNumber.INSTANCE.put(out, obj.serverKeys.length);
			for (SignedKey key : obj.serverKeys)
				SignedKey.META.serialize(ctx, key, out);
			SerializerPackNumber.INSTANCE.put(out, obj.peerSigns.length);
			for (SignedKey key : obj.peerSigns)
				SignedKey.META.serialize(ctx, key, out);
			SerializerPackNumber.INSTANCE.put(out, obj.peerKeys.length);
			for (SignedKey key : obj.peerKeys)
				SignedKey.META.serialize(ctx, key, out);
			SerializerPackNumber.INSTANCE.put(out, obj.requestUidHash.length);
			// Request hashes are written as bare shorts after their count, with no framing per
			// element.
			for (short value : obj.requestUidHash)
				out.writeShort(value);
		}

		@Override
		public PeerRootApiHelloArguments deserialize(MetaContext ctx, DataIn in) {
			try {
				int size;
				short uidHash;
				uidHash = in.readShort();
				// size is reused for all four sections; the order here must match serialize:
				// server keys, peer signs, peer keys, then request hashes.
				size = DeserializerPackNumber.INSTANCE.put(in).intValue();
				ArrayList<SignedKey> serverKeysList = new ArrayList<>();
				for (int c = 0; c < size; c++)
					serverKeysList.add(SignedKey.META.deserialize(ctx, in));
				SignedKey[] serverKeys = serverKeysList.toArray(new SignedKey[0]);
				size = DeserializerPackNumber.INSTANCE.put(in).intValue();
				ArrayList<SignedKey> peerSignsList = new ArrayList<>();
				for (int c = 0; c < size; c++)
					peerSignsList.add(SignedKey.META.deserialize(ctx, in));
				SignedKey[] peerSigns = peerSignsList.toArray(new SignedKey[0]);
				size = DeserializerPackNumber.INSTANCE.put(in).intValue();
				ArrayList<SignedKey> peerKeysList = new ArrayList<>();
				for (int c = 0; c < size; c++)
					peerKeysList.add(SignedKey.META.deserialize(ctx, in));
				SignedKey[] peerKeys = peerKeysList.toArray(new SignedKey[0]);
				size = DeserializerPackNumber.INSTANCE.put(in).intValue();
				// ShortArrayList keeps the values as primitive shorts, and toShortArray copies
				// them into a fresh array.
				ShortArrayList requestUidHashList = new ShortArrayList();
				for (int c = 0; c < size; c++)
					requestUidHashList.add(in.readShort());
				short[] requestUidHash = requestUidHashList.toShortArray();
				return new PeerRootApiHelloArguments(uidHash, serverKeys, peerSigns, peerKeys, requestUidHash);
			} catch (Exception e) {
				throw new SecurityConnectionDropException("Body error: " + e.getMessage());
			}
		}

	};
	public static final FastMetaType<PeerRootApiHelloArguments> META = new FastMetaType<PeerRootApiHelloArguments>() {

		@Override
		public void serialize(MetaContext ctx, PeerRootApiHelloArguments obj, DataOut out) {
			PeerRootApiHelloArguments.META_BODY.serialize(ctx, obj, out);
		}

		@Override
		public PeerRootApiHelloArguments deserialize(MetaContext ctx, DataIn in) {
			try {
				return PeerRootApiHelloArguments.META_BODY.deserialize(ctx, in);
			} catch (SecurityConnectionDropException se) {
				throw se;
			} catch (Exception e) {
				throw new SecurityConnectionDropException("Hierarchy error: " + e.getMessage());
			}
		}

	};

	protected final short uidHash;
	/**
	 * The arrays are stored as passed and the getters return them directly, so a caller's later
	 * edits show up in equals, hashCode and serialization.
	 */
	protected final SignedKey[] serverKeys;
	protected final SignedKey[] peerSigns;
	protected final SignedKey[] peerKeys;
	protected final short[] requestUidHash;

	public PeerRootApiHelloArguments(short uidHash, SignedKey[] serverKeys, SignedKey[] peerSigns,
			SignedKey[] peerKeys, short[] requestUidHash) {
		// Each array must be non-null; empty arrays are accepted.
		if (serverKeys == null)
			throw new NullPointerException("Field 'serverKeys' cannot be null.");
		if (peerSigns == null)
			throw new NullPointerException("Field 'peerSigns' cannot be null.");
		if (peerKeys == null)
			throw new NullPointerException("Field 'peerKeys' cannot be null.");
		if (requestUidHash == null)
			throw new NullPointerException("Field 'requestUidHash' cannot be null.");
		this.uidHash = uidHash;
		this.serverKeys = serverKeys;
		this.peerSigns = peerSigns;
		this.peerKeys = peerKeys;
		this.requestUidHash = requestUidHash;
	}

	public short getUidHash() {
		return uidHash;
	}

	public SignedKey[] getServerKeys() {
		return serverKeys;
	}

	/**
	 * Membership uses SignedKey.equals through a list view of the array, in linear time.
	 */
	public boolean serverKeysContains(SignedKey el) {
		return Arrays.asList(this.serverKeys).contains(el);
	}

	public SignedKey[] getPeerSigns() {
		return peerSigns;
	}

	public boolean peerSignsContains(SignedKey el) {
		return Arrays.asList(this.peerSigns).contains(el);
	}

	public SignedKey[] getPeerKeys() {
		return peerKeys;
	}

	public boolean peerKeysContains(SignedKey el) {
		return Arrays.asList(this.peerKeys).contains(el);
	}

	public short[] getRequestUidHash() {
		return requestUidHash;
	}

	/**
	 * Linear scan of the primitive array; an empty array gives false.
	 */
	public boolean requestUidHashContains(short el) {
		for (short value : this.requestUidHash)
			if (value == el)
				return true;
		return false;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o)
			return true;
		if (o == null || !(o instanceof PeerRootApiHelloArguments))
			return false;
		PeerRootApiHelloArguments that = (PeerRootApiHelloArguments) o;
		// Objects.equals boxes both shorts and compares their values, and Arrays.equals compares
		// element by element, so instances built from different but equal arrays are equal.
		return Objects.equals(this.uidHash, that.uidHash) && Arrays.equals(this.serverKeys, that.serverKeys)
				&& Arrays.equals(this.peerSigns, that.peerSigns) && Arrays.equals(this.peerKeys, that.peerKeys)
				&& Arrays.equals(this.requestUidHash, that.requestUidHash);
	}

	@Override
	public int hashCode() {
		// Hashes array contents so hashCode agrees with the content-based equals.
		return Objects.hash(this.uidHash, Arrays.hashCode(this.serverKeys), Arrays.hashCode(this.peerSigns),
				Arrays.hashCode(this.peerKeys), Arrays.hashCode(this.requestUidHash));
	}

	@Override
	public String toString() {
		return toString2();
	}

	@Override
	public AString toAString(AString sb) {
		// Produces PeerRootApiHelloArguments(uidHash:…, serverKeys:…, peerSigns:…, peerKeys:…,
		// requestUidHash:…), with a comma and a space between fields; AString.add decides how each
		// array is rendered.
		sb.add("PeerRootApiHelloArguments(");
		sb.add(("uidHash:"));
		sb.add(this.uidHash);
		sb.add(',');
		sb.add(' ');
		sb.add(("serverKeys:"));
		sb.add(this.serverKeys);
		sb.add(',');
		sb.add(' ');
		sb.add(("peerSigns:"));
		sb.add(this.peerSigns);
		sb.add(',');
		sb.add(' ');
		sb.add(("peerKeys:"));
		sb.add(this.peerKeys);
		sb.add(',');
		sb.add(' ');
		sb.add(("requestUidHash:"));
		sb.add(this.requestUidHash);
		sb.add(')');
		return sb;
	}

}
