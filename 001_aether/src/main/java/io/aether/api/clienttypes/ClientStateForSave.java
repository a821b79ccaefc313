/*
 * Captures the state a client persists: registration URIs, known servers and clients, root signer
 * keys, a crypto library, timing settings, identifiers, a master key and optional peer identity
 * credentials, together with the binary codec for all of it. META_BODY writes a one-byte presence
 * mask first and then each field in a fixed order. It reads them back in that same order, using
 * the mask to decide whether the trailing credentials block exists. Nested values go through their
 * own META codecs, such as ClientInfo.META for the clients array. META delegates to META_BODY and
 * funnels read failures into SecurityConnectionDropException.
 */
package io.aether.api.clienttypes;

import io.aether.api.common.CryptoLib;
import io.aether.api.common.Key;
import io.aether.api.common.ServerDescriptor;
import io.aether.net.fastMeta.DeserializerPackNumber;
import io.aether.net.fastMeta.FastMeta;
import io.aether.net.fastMeta.FastMetaType;
import io.aether.net.fastMeta.MNullable;
import io.aether.net.fastMeta.MetaContext;
import io.aether.net.fastMeta.SecurityConnectionDropException;
import io.aether.net.fastMeta.SerializerPackNumber;
import io.aether.utils.AString;
import io.aether.utils.ToString;
import io.aether.utils.dataio.DataIn;
import io.aether.utils.dataio.DataOut;


import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Objects;
import java.util.UUID;

/**
* Состояние клиента при сохранении
 */
public class ClientStateForSave implements ToString {
	public static final FastMetaType<ClientStateForSave> META_BODY = new FastMetaType<>() {
		@Override
		public void serialize(MetaContext __context, ClientStateForSave __item, DataOut __out) {
			// бит 0: peerIdentityCredentials отсутствует
			byte mask = 0;
			if (__item.peerIdentityCredentials == null) mask |= 1;
			// The mask is written before any field, so the reader knows whether a credentials
			// block will follow before it reaches the end. The other bits stay zero and the reader
			// ignores them.
			__out.writeByte(mask);
			// Each array is written as a packed element count followed by that many elements in
			// array order. The arrays appear in the order registrationUri, servers, clients,
			// rootSigners, and deserialize repeats that order.
			SerializerPackNumber.INSTANCE.put(__out, __item.registrationUri.length);
			for (var uri : __item.registrationUri) {
				FastMeta.META_URI.serialize(__context, uri, __out);
			}
			SerializerPackNumber.INSTANCE.put(__out, __item.servers.length);
			for (var server : __item.servers) {
				ServerDescriptor.META.serialize(__context, server, __out);
			}
			SerializerPackNumber.INSTANCE.put(__out, __item.clients.length);
			for (var client : __item.clients) {
				ClientInfo.META.serialize(__context, client, __out);
			}
			SerializerPackNumber.INSTANCE.put(__out, __item.rootSigners.length);
			for (var signer : __item.rootSigners) {
				Key.META.serialize(__context, signer, __out);
			}
			CryptoLib.META.serialize(__context, __item.cryptoLib, __out);
			// These scalars are written as raw long and int values through DataOut rather than as
			// packed numbers. Their order between cryptoLib and masterKey must match the reads
			// exactly.
			__out.writeLong(__item.pingDuration);
			// The constructor does not require parentUid, uid or alias, and they are handed
			// straight to FastMeta.META_UUID.
			FastMeta.META_UUID.serialize(__context, __item.parentUid, __out);
			__out.writeInt(__item.countServersForRegistration);
			__out.writeLong(__item.timeoutForConnectToRegistrationServer);
			FastMeta.META_UUID.serialize(__context, __item.uid, __out);
			FastMeta.META_UUID.serialize(__context, __item.alias, __out);
			Key.META.serialize(__context, __item.masterKey, __out);
			// The credentials block comes last and is written only when the array is non-null. For
			// example, null credentials give mask 1 and nothing after masterKey, while an empty
			// array gives mask 0 followed by a packed count of 0. So null and empty come back from
			// a round trip as distinct values.
			if (__item.peerIdentityCredentials != null) {
				SerializerPackNumber.INSTANCE.put(__out, __item.peerIdentityCredentials.length);
				for (var credentials : __item.peerIdentityCredentials) {
					PeerIdentityCredentials.META.serialize(__context, credentials, __out);
				}
			}
		}
		@Override
		public ClientStateForSave deserialize(MetaContext __context, DataIn __in) {
			// Any exception during reading, including one raised by a nested codec, becomes a
			// SecurityConnectionDropException with a "Body error: " prefix. A truncated or
			// malformed record therefore aborts the whole read instead of returning a partial
			// object.
			try {
				// The mask is read first but is only consulted after masterKey, where bit 0
				// decides whether to read the credentials block or leave the field null.
				var mask = __in.readByte();
				var registrationUriSize = DeserializerPackNumber.INSTANCE.put(__in).intValue();
				var registrationUriList = new ArrayList<URI>();
				for (int i=0; i<registrationUriSize; i++) {
					registrationUriList.add(FastMeta.META_URI.deserialize(__context, __in));
				}
				// A zero count produces an empty array, not null, so the constructor's null checks
				// on the arrays hold for decoded data.
				var registrationUri = registrationUriList.toArray(new URI[0]);
				var serversSize = DeserializerPackNumber.INSTANCE.put(__in).intValue();
				var serversList = new ArrayList<ServerDescriptor>();
				for (int i=0; i<serversSize; i++) {
					serversList.add(ServerDescriptor.META.deserialize(__context, __in));
				}
				var servers = serversList.toArray(new ServerDescriptor[0]);
				var clientsSize = DeserializerPackNumber.INSTANCE.put(__in).intValue();
				var clientsList = new ArrayList<ClientInfo>();
				for (int i=0; i<clientsSize; i++) {
					clientsList.add(ClientInfo.META.deserialize(__context, __in));
				}
				var clients = clientsList.toArray(new ClientInfo[0]);
				var rootSignersSize = DeserializerPackNumber.INSTANCE.put(__in).intValue();
				var rootSignersList = new ArrayList<Key>();
				for (int i=0; i<rootSignersSize; i++) {
					rootSignersList.add(io.aether.api.common.Key.META.deserialize(__context, __in));
				}
				var rootSigners = rootSignersList.toArray(new Key[0]);
				var cryptoLib = io.aether.api.common.CryptoLib.META.deserialize(__context, __in);
				var pingDuration = __in.readLong();
				var parentUid = FastMeta.META_UUID.deserialize(__context, __in);
				var countServersForRegistration = __in.readInt();
				var timeoutForConnectToRegistrationServer = __in.readLong();
				var uid = FastMeta.META_UUID.deserialize(__context, __in);
				var alias = FastMeta.META_UUID.deserialize(__context, __in);
				var masterKey = Key.META.deserialize(__context, __in);
				PeerIdentityCredentials[] peerIdentityCredentials;
				// A clear bit 0 means the writer had a non-null array. Only this bit is tested, so
				// the other bits in the byte do not affect the result.
				if ((mask & 1) == 0) {
					var peerIdentityCredentialsSize = DeserializerPackNumber.INSTANCE.put(__in).intValue();
					var peerIdentityCredentialsList = new ArrayList<PeerIdentityCredentials>();
					for (int i=0; i<peerIdentityCredentialsSize; i++) {
						peerIdentityCredentialsList.add(PeerIdentityCredentials.META.deserialize(__context, __in));
					}
					peerIdentityCredentials = peerIdentityCredentialsList.toArray(new PeerIdentityCredentials[0]);
				} else {
					peerIdentityCredentials = null;
				}
				return new ClientStateForSave(registrationUri, servers, clients, rootSigners, cryptoLib, pingDuration, parentUid, countServersForRegistration, timeoutForConnectToRegistrationServer, uid, alias, masterKey, peerIdentityCredentials);
			} catch (Exception e) {
				throw new SecurityConnectionDropException("Body error: "+e.getMessage());
			}
		}
	};

	public static final FastMetaType<ClientStateForSave> META = new FastMetaType<>() {
		@Override
		public void serialize(MetaContext context, ClientStateForSave item, DataOut out) {
			META_BODY.serialize(context, item, out);
		}

		@Override
		public ClientStateForSave deserialize(MetaContext context, DataIn in) {
			try {
				// Exceptions already converted by META_BODY are rethrown untouched, so their "Body
				// error: " message is not wrapped a second time. Any other exception gets the
				// "Hierarchy error: " prefix.
				return META_BODY.deserialize(context, in);
			} catch (SecurityConnectionDropException se) {
				throw se;
			} catch (Exception e) {
				throw new SecurityConnectionDropException("Hierarchy error: " + e.getMessage());
			}
		}
	}
	;

	protected final URI[] registrationUri;
	protected final ServerDescriptor[] servers;
	protected final ClientInfo[] clients;
	protected final Key[] rootSigners;
	protected final CryptoLib cryptoLib;
	protected final long pingDuration;
	protected final UUID parentUid;
	protected final int countServersForRegistration;
	protected final long timeoutForConnectToRegistrationServer;
	protected final UUID uid;
	protected final UUID alias;
	protected final Key masterKey;
	/**
	 * This field is marked nullable and its presence is encoded through mask bit 0. Unlike the
	 * four other arrays, the constructor accepts null here.
	 */
	@MNullable
	protected final PeerIdentityCredentials[] peerIdentityCredentials;

	/**
	 * The required references are validated before any field is assigned. A NullPointerException
	 * therefore names the first missing one in parameter order.
	 */
	public ClientStateForSave(URI[] registrationUri, ServerDescriptor[] servers, ClientInfo[] clients, Key[] rootSigners, CryptoLib cryptoLib, long pingDuration, UUID parentUid, int countServersForRegistration, long timeoutForConnectToRegistrationServer, UUID uid, UUID alias, Key masterKey, PeerIdentityCredentials[] peerIdentityCredentials) {
		if (registrationUri == null) throw new NullPointerException("Field 'registrationUri' cannot be null.");
		if (servers == null) throw new NullPointerException("Field 'servers' cannot be null.");
		if (clients == null) throw new NullPointerException("Field 'clients' cannot be null.");
		if (rootSigners == null) throw new NullPointerException("Field 'rootSigners' cannot be null.");
		if (cryptoLib == null) throw new NullPointerException("Field 'cryptoLib' cannot be null.");
		if (masterKey == null) throw new NullPointerException("Field 'masterKey' cannot be null.");
		this.registrationUri = registrationUri;
		this.servers = servers;
		this.clients = clients;
		this.rootSigners = rootSigners;
		this.cryptoLib = cryptoLib;
		this.pingDuration = pingDuration;
		this.parentUid = parentUid;
		this.countServersForRegistration = countServersForRegistration;
		this.timeoutForConnectToRegistrationServer = timeoutForConnectToRegistrationServer;
		this.uid = uid;
		this.alias = alias;
		this.masterKey = masterKey;
		this.peerIdentityCredentials = peerIdentityCredentials;
	}

	public URI[] getRegistrationUri() {
		return registrationUri;
	}

	/**
	 * Each of the Contains methods scans its array linearly, using the element type's equals.
	 */
	public boolean registrationUriContains(URI el) {
		return Arrays.asList(registrationUri).contains(el);
	}

	public ServerDescriptor[] getServers() {
		return servers;
	}

	public boolean serversContains(ServerDescriptor el) {
		return Arrays.asList(servers).contains(el);
	}

	public ClientInfo[] getClients() {
		return clients;
	}

	public boolean clientsContains(ClientInfo el) {
		return Arrays.asList(clients).contains(el);
	}

	public Key[] getRootSigners() {
		return rootSigners;
	}

	public boolean rootSignersContains(Key el) {
		return Arrays.asList(rootSigners).contains(el);
	}

	public CryptoLib getCryptoLib() {
		return cryptoLib;
	}

	public long getPingDuration() {
		return pingDuration;
	}

	public UUID getParentUid() {
		return parentUid;
	}

	public int getCountServersForRegistration() {
		return countServersForRegistration;
	}

	public long getTimeoutForConnectToRegistrationServer() {
		return timeoutForConnectToRegistrationServer;
	}

	public UUID getUid() {
		return uid;
	}

	public UUID getAlias() {
		return alias;
	}

	public Key getMasterKey() {
		return masterKey;
	}

	public PeerIdentityCredentials[] getPeerIdentityCredentials() {
		return peerIdentityCredentials;
	}

	/**
	 * Returns false when the credentials are absent instead of failing on a null array.
	 */
	public boolean peerIdentityCredentialsContains(PeerIdentityCredentials el) {
		return peerIdentityCredentials != null && Arrays.asList(peerIdentityCredentials).contains(el);
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || !(o instanceof ClientStateForSave)) return false;
		var that = (ClientStateForSave) o;
		// Arrays are compared element by element. A null credentials array equals only another
		// null one, so a state with no credentials differs from a state with an empty array.
		return Arrays.equals(registrationUri, that.registrationUri) && Arrays.equals(servers, that.servers) && Arrays.equals(clients, that.clients) && Arrays.equals(rootSigners, that.rootSigners) && Objects.equals(cryptoLib, that.cryptoLib) && Objects.equals(pingDuration, that.pingDuration) && Objects.equals(parentUid, that.parentUid) && Objects.equals(countServersForRegistration, that.countServersForRegistration) && Objects.equals(timeoutForConnectToRegistrationServer, that.timeoutForConnectToRegistrationServer) && Objects.equals(uid, that.uid) && Objects.equals(alias, that.alias) && Objects.equals(masterKey, that.masterKey) && Arrays.equals(peerIdentityCredentials, that.peerIdentityCredentials);
	}

	@Override
	public int hashCode() {
		// Arrays.hashCode hashes the array contents and returns 0 for null credentials, which
		// keeps hashCode consistent with the content-based equals.
		return Objects.hash(Arrays.hashCode(registrationUri), Arrays.hashCode(servers), Arrays.hashCode(clients), Arrays.hashCode(rootSigners), cryptoLib, pingDuration, parentUid, countServersForRegistration, timeoutForConnectToRegistrationServer, uid, alias, masterKey, Arrays.hashCode(peerIdentityCredentials));
	}

	@Override
	public String toString() {
		return toString2();
	}

	@Override
	public AString toAString(AString sb) {
		// Fields are appended in declaration order, which matches the serialized field order apart
		// from the leading mask.
		sb.add("ClientStateForSave(");
		sb.add("registrationUri:");
		sb.add(registrationUri);
		sb.add(", ");
		sb.add("servers:");
		sb.add(servers);
		sb.add(", ");
		sb.add("clients:");
		sb.add(clients);
		sb.add(", ");
		sb.add("rootSigners:");
		sb.add(rootSigners);
		sb.add(", ");
		sb.add("cryptoLib:");
		sb.add(cryptoLib);
		sb.add(", ");
		sb.add("pingDuration:");
		sb.add(pingDuration);
		sb.add(", ");
		sb.add("parentUid:");
		sb.add(parentUid);
		sb.add(", ");
		sb.add("countServersForRegistration:");
		sb.add(countServersForRegistration);
		sb.add(", ");
		sb.add("timeoutForConnectToRegistrationServer:");
		sb.add(timeoutForConnectToRegistrationServer);
		sb.add(", ");
		sb.add("uid:");
		sb.add(uid);
		sb.add(", ");
		sb.add("alias:");
		sb.add(alias);
		sb.add(", ");
		sb.add("masterKey:");
		sb.add(masterKey);
		sb.add(", ");
		sb.add("peerIdentityCredentials:");
		sb.add(peerIdentityCredentials);
		sb.add(')');
		return sb;
	}
}
