package io.aether.cloud.client;

import io.aether.api.CryptoUtils;
import io.aether.api.clienttypes.ClientInfo;
import io.aether.api.clienttypes.ClientStateForSave;
import io.aether.api.clienttypes.PeerIdentityCredentials;
import io.aether.api.common.CryptoLib;
import io.aether.api.common.Key;
import io.aether.api.common.ServerDescriptor;
import io.aether.crypto.CryptoProviderFactory;
import io.aether.crypto.SignChecker;
import io.aether.net.fastMeta.MetaContext;
import io.aether.utils.RU;
import io.aether.utils.dataio.DataInOut;
import io.aether.utils.dataio.DataInOutStatic;

import java.io.IOException;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentSkipListMap;

/**
 * State of an {@link AetherCloudClient}: wraps its saved form {@link ClientStateForSave} and writes it
 * back to the file it was loaded from (or created for).
 */
public final class ClientState {
	private static final long PING_DURATION = 1000;
	private static final long REGISTRATION_TIMEOUT = 10_000;

	private final Path file;
	/** The saved form this state was made from; the fields below are the ones the client changes. */
	private final ClientStateForSave saved;
	private final List<SignChecker> rootSigners = new ArrayList<>();
	private final Map<Short, ServerInfo> servers = new ConcurrentSkipListMap<>();
	private volatile UUID uid;
	private volatile UUID alias;
	private volatile PeerIdentityCredentials[] peerIdentityCredentials;

	private ClientState(Path file, ClientStateForSave saved) {
		this.file = file;
		this.saved = saved;
		for (Key k : saved.getRootSigners()) {
			rootSigners.add(CryptoUtils.of(k).asSignPublic().toSignChecker());
		}
		setServers(saved.getServers());
		uid = saved.getUid();
		alias = saved.getAlias();
		peerIdentityCredentials = saved.getPeerIdentityCredentials();
	}

	/**
	 * A new, unregistered state saved to {@code file}. The client registers through {@code registrationUri}
	 * under {@code parentUid}; the registration server's key must be signed by one of {@code rootSigners}
	 * (sign public keys), whose crypto library the client uses. A master key is generated here.
	 */
	public static ClientState create(Path file, UUID parentUid, URI registrationUri, Key... rootSigners) {
		String lib = CryptoUtils.of(rootSigners[0]).getProviderName().toUpperCase();
		Key masterKey = CryptoUtils.of(CryptoProviderFactory.getProvider(lib).createSymmetricKey());
		return new ClientState(file, new ClientStateForSave(new URI[]{registrationUri}, new ServerDescriptor[0],
				new ClientInfo[0], rootSigners, CryptoLib.valueOf(lib), PING_DURATION, parentUid, 1,
				REGISTRATION_TIMEOUT, null, null, masterKey, null));
	}

	/** Loads a state saved by {@link #saveState()}. */
	public static ClientState load(Path file) throws IOException {
		byte[] data = Files.readAllBytes(file);
		return new ClientState(file, ClientStateForSave.META.deserialize(MetaContext.STUB, new DataInOutStatic(data)));
	}

	/** Writes the state to its file. */
	public synchronized void saveState() {
		ClientStateForSave s = new ClientStateForSave(saved.getRegistrationUri(),
				servers.values().stream().map(ServerInfo::getDescriptor).toArray(ServerDescriptor[]::new),
				saved.getClients(), saved.getRootSigners(), saved.getCryptoLib(), saved.getPingDuration(),
				saved.getParentUid(), saved.getCountServersForRegistration(),
				saved.getTimeoutForConnectToRegistrationServer(), uid, alias, saved.getMasterKey(),
				peerIdentityCredentials);
		DataInOut out = new DataInOut();
		ClientStateForSave.META.serialize(MetaContext.STUB, s, out);
		try {
			Files.write(file, out.toArray());
		} catch (IOException e) {
			RU.error(e);
		}
	}

	public UUID getUid() {
		return uid;
	}

	public Iterable<SignChecker> getRootSigners() {
		return rootSigners;
	}

	public Iterable<ServerInfo> getServerInfoAll() {
		return servers.values();
	}

	public PeerIdentityCredentials[] getPeerIdentityCredentials() {
		return peerIdentityCredentials;
	}

	public void setPeerIdentityCredentials(PeerIdentityCredentials[] peerIdentityCredentials) {
		this.peerIdentityCredentials = peerIdentityCredentials;
	}

	URI getRegistrationUri() {
		return saved.getRegistrationUri()[0];
	}

	CryptoLib getCryptoLib() {
		return saved.getCryptoLib();
	}

	UUID getParentUid() {
		return saved.getParentUid();
	}

	Key getMasterKey() {
		return saved.getMasterKey();
	}

	long getPingDuration() {
		return saved.getPingDuration();
	}

	long getTimeoutForConnectToRegistrationServer() {
		return saved.getTimeoutForConnectToRegistrationServer();
	}

	void setRegistration(UUID uid, UUID alias) {
		this.uid = uid;
		this.alias = alias;
	}

	void setServers(ServerDescriptor[] descriptors) {
		for (ServerDescriptor d : descriptors) {
			servers.put(d.getId(), new ServerInfo(d));
		}
	}

	/** A known server of the client's cloud. */
	public static final class ServerInfo {
		private final ServerDescriptor descriptor;

		ServerInfo(ServerDescriptor descriptor) {
			this.descriptor = descriptor;
		}

		public ServerDescriptor getDescriptor() {
			return descriptor;
		}

		public short getServerId() {
			return descriptor.getId();
		}
	}
}
