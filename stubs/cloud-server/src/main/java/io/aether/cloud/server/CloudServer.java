// Stand-in for the cloud's registration and work servers; see the class comment and README.md.
package io.aether.cloud.server;

import io.aether.api.CryptoUtils;
import io.aether.api.clientserverapi.AuthorizedApi;
import io.aether.api.clientserverapi.ClientApiSafeRemote;
import io.aether.api.clientserverapi.ClientApiStream;
import io.aether.api.clientserverapi.ClientApiUnsafe;
import io.aether.api.clientserverapi.ClientApiUnsafeRemote;
import io.aether.api.clientserverapi.LoginApi;
import io.aether.api.clientserverapi.LoginClientStream;
import io.aether.api.clientserverapi.LoginStream;
import io.aether.api.clientserverapi.Message;
import io.aether.api.clientserverapi.RegistrationDirectResult;
import io.aether.api.clientserverapi.RegistrationRootApi;
import io.aether.api.clientserverapi.ServerRegistrationApi;
import io.aether.api.clientserverapi.ServerRegistrationApiStream;
import io.aether.api.clientserverapi.Telemetry;
import io.aether.api.clientserverapi.WebRtcSession;
import io.aether.api.common.AccessCheckPair;
import io.aether.api.common.AppliedConfig;
import io.aether.api.common.Cloud;
import io.aether.api.common.CryptoLib;
import io.aether.api.common.IPAddressAndPortsListUtil;
import io.aether.api.common.Key;
import io.aether.api.common.KeySignPublic;
import io.aether.api.common.PowMethod;
import io.aether.api.common.ServerDescriptor;
import io.aether.api.common.Sign;
import io.aether.api.common.SignedKey;
import io.aether.api.common.WorkProofDTO;
import io.aether.crypto.AKey;
import io.aether.crypto.CryptoEngine;
import io.aether.crypto.CryptoProvider;
import io.aether.crypto.CryptoProviderFactory;
import io.aether.crypto.PairAsymKeys;
import io.aether.crypto.PairSymKeys;
import io.aether.crypto.Signer;
import io.aether.net.fastMeta.FastMeta;
import io.aether.net.fastMeta.FastMetaNet;
import io.aether.net.fastMeta.FastMetaServer;
import io.aether.net.fastMeta.MetaContext;
import io.aether.net.fastMeta.SecurityConnectionDropException;
import io.aether.utils.HexUtils;
import io.aether.utils.WorkProofUtil;
import io.aether.utils.dataio.DataInOut;

import java.net.URI;
import java.security.SecureRandom;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the Aether cloud's registration and work servers, which can't be had here: a small
 * working replacement on the project's own transport (FastMetaNet over TCP) and APIs that answers
 * the calls {@code io.aether.cloud.client.AetherCloudClient} makes. It holds a root sign key and a
 * server key signed by it, issues work-proof tasks and checks the answers with WorkProofUtil,
 * assigns UIDs and aliases, resolves its own descriptor, logs clients in with their master keys,
 * signs peer identity keys with its server keys and relays messages between logged-in clients.
 * Registration and work servers listen on two loopback ports; state is kept in memory only.
 */
public final class CloudServer implements AutoCloseable {
	/** The id of this (only) work server, and so the cloud every client gets. */
	public static final short SERVER_ID = 1;
	private static final CryptoLib LIB = CryptoLib.SODIUM;
	/** About one bcrypt hash in 16 passes: a few dozen hashes for the pool. */
	private static final int MAX_HASH_VAL = Integer.MAX_VALUE / 16;
	private static final byte POOL_SIZE = 4;
	private static final int BCRYPT_COST = 4;

	private final SecureRandom random = new SecureRandom();
	private final Signer rootSigner;
	private final PairAsymKeys registrationKeys;
	private final SignedKey signedRegistrationKey;
	/** The server's sign keys, one per crypto library, by provider name. */
	private final Map<String, Signer> serverSigners = new ConcurrentHashMap<>();
	private final ServerDescriptor descriptor;
	private final Map<UUID, Key> masterKeys = new ConcurrentHashMap<>();
	private final Map<UUID, ClientApiSafeRemote> loggedIn = new ConcurrentHashMap<>();
	private final FastMetaServer<RegistrationRootApi> registrationServer;
	private final FastMetaServer<LoginApi> workServer;

	public CloudServer(int registrationPort, int workPort) {
		CryptoProvider provider = CryptoProviderFactory.getProvider(LIB.name());
		rootSigner = provider.createSigner();
		registrationKeys = provider.createAsymmetricKeys();
		signedRegistrationKey = CryptoUtils.of(new io.aether.crypto.SignedKey(registrationKeys.getPublicKey(), rootSigner));
		SignedKey[] signingKeys = new SignedKey[CryptoLib.values().length];
		for (CryptoLib lib : CryptoLib.values()) {
			Signer signer = CryptoProviderFactory.getProvider(lib.name()).createSigner();
			serverSigners.put(signer.getProviderName().toUpperCase(), signer);
			signingKeys[lib.ordinal()] = CryptoUtils.of(new io.aether.crypto.SignedKey(signer.getPublicKey(), rootSigner));
		}
		descriptor = new ServerDescriptor(SERVER_ID,
				IPAddressAndPortsListUtil.of(List.of(URI.create("tcp://127.0.0.1:" + workPort))), signingKeys);
		FastMetaNet net = FastMetaNet.INSTANCE.get();
		registrationServer = net.makeServer(URI.create("tcp://127.0.0.1:" + registrationPort), RegistrationRootApi.META,
				Registration::new);
		workServer = net.makeServer(URI.create("tcp://127.0.0.1:" + workPort), LoginApi.META, ctx -> new Login());
	}

	/** The root sign public key: clients take it as their root signer. */
	public Key getRootKey() {
		return CryptoUtils.of(rootSigner.getPublicKey());
	}

	@Override
	public void close() {
		registrationServer.stop();
		workServer.stop();
	}

	/** Starts the stand-in on {@code args[0]} (registration) and {@code args[1]} (work, default args[0]+1). */
	public static void main(String[] args) throws InterruptedException {
		int port = Integer.parseInt(args[0]);
		int workPort = args.length > 1 ? Integer.parseInt(args[1]) : port + 1;
		CloudServer server = new CloudServer(port, workPort);
		System.out.println("Stand-in cloud server: registration tcp://127.0.0.1:" + port + ", work tcp://127.0.0.1:"
				+ workPort + ", root key " + server.rootSigner.getPublicKey().keyToString());
		Thread.currentThread().join();
	}

	/** One registration connection: the root API and, inside the encrypted stream, the registration API. */
	private final class Registration implements RegistrationRootApi, ServerRegistrationApi {
		private final ClientApiUnsafeRemote client;
		private volatile WorkProofDTO task;

		Registration(MetaContext ctx) {
			client = ctx.makeRemote(ClientApiUnsafe.META);
		}

		@Override
		public void getAsymmetricPublicKey(CryptoLib cryptoLib) {
			client.sendAsymmetricPublicKey(signedRegistrationKey);
		}

		@Override
		public void enter(CryptoLib cryptoLib, ServerRegistrationApiStream stream) {
			CryptoEngine engine = registrationKeys.getCryptoProvider().createAsymmetricEngine(registrationKeys);
			ServerRegistrationApiStream.V0.in(stream.asIn(), c -> this, cryptoLib).convert(engine::decrypt).accept();
		}

		@Override
		public void requestWorkProofData(UUID parent, PowMethod powMethods) {
			byte[] suffix = new byte[8];
			random.nextBytes(suffix);
			task = new WorkProofDTO(org.mindrot.jbcrypt.BCrypt.gensalt(BCRYPT_COST), HexUtils.toHexString(suffix),
					MAX_HASH_VAL, POOL_SIZE);
			client.sendWorkProofData(parent, task);
		}

		@Override
		public void registrationDirect(String salt, String suffix, int[] passwords, UUID parent, Key masterKey) {
			WorkProofDTO t = task;
			if (t == null || !t.getSalt().equals(salt) || !t.getSuffix().equals(suffix)
					|| passwords.length != t.getPoolSize()
					|| !WorkProofUtil.checkProofOfWorkHashList(salt, suffix, passwords, t.getMaxHashVal())) {
				throw new SecurityConnectionDropException("Wrong work proof");
			}
			task = null;
			UUID uid = UUID.randomUUID();
			masterKeys.put(uid, masterKey);
			client.sendRegistrationDirect(new RegistrationDirectResult(UUID.randomUUID(), uid, new Cloud(new short[]{SERVER_ID})));
		}

		@Override
		public void resolveServers(Cloud serverIds) {
			boolean ours = serverIds.dataContains(SERVER_ID);
			client.sendResolvedServers(ours ? new ServerDescriptor[]{descriptor} : new ServerDescriptor[0]);
		}

		// Calls the client does not make.
		@Override public void getMyIp() {}
		@Override public void setReturnKey(Key key) {}
		@Override public void recovery(UUID uid, Key oldMasterKey, Key newMasterKey) {}
	}

	/** One work connection: logins carry the encrypted authorized calls of a client. */
	private final class Login implements LoginApi {
		@Override
		public void loginByUID(UUID uid, LoginStream data) {
			Key masterKey = masterKeys.get(uid);
			if (masterKey == null) throw new SecurityConnectionDropException("Unknown client " + uid);
			AKey.Symmetric master = CryptoUtils.of(masterKey);
			PairSymKeys keys = master.getCryptoProvider().createKeyForServer(master, SERVER_ID);
			CryptoEngine toClient = keys.getServerToClient().toCryptoEngine();
			LoginStream.V0.in(data.asIn(), c -> new Authorized(uid, c), uid)
					.convert(keys.getClientToServer().toCryptoEngine()::decrypt)
					.onFlushToRemote(ClientApiUnsafe.META,
							(bytes, client) -> client.sendSafeApiData(LoginClientStream.Out.send(toClient.encrypt(bytes))))
					.accept();
		}

		// Calls the client does not make.
		@Override public void getTimeUTC() {}
		@Override public void loginByAlias(UUID alias, LoginStream data) {}
		@Override public void getMyIp() {}
		@Override public void loginByUIDMulti(UUID uid, short backId, LoginStream data) {}
		@Override public void loginByAliasMulti(UUID alias, short backId, LoginStream data) {}
	}

	/** The authorized API of one logged-in client. */
	private final class Authorized implements AuthorizedApi {
		private final UUID uid;
		private final ClientApiSafeRemote client;

		Authorized(UUID uid, ClientApiSafeRemote client) {
			this.uid = uid;
			this.client = client;
			loggedIn.put(uid, client);
		}

		@Override
		public void ping(long nextConnectMsDuration, long rxWindowMs) {
			client.sendPingAck();
		}

		@Override
		public void sendMessage(Message msg) {
			ClientApiSafeRemote to = loggedIn.get(msg.getUid());
			if (to != null) to.sendMessage(new Message(uid, msg.getData()));
		}

		/** Signs (uid, key) for each key with the server key of the key's library. */
		@Override
		public void requestSignedUid(KeySignPublic[] keys) {
			Sign[] signs = new Sign[keys.length];
			for (int i = 0; i < keys.length; i++) {
				DataInOut out = new DataInOut();
				FastMeta.META_UUID.serialize(MetaContext.STUB, uid, out);
				KeySignPublic.META.serialize(MetaContext.STUB, keys[i], out);
				AKey key = CryptoUtils.of(keys[i]);
				signs[i] = CryptoUtils.of(serverSigners.get(key.getProviderName().toUpperCase()).sign(out.toArray()));
			}
			client.sendSignedUid(keys, signs);
		}

		// Calls the client does not make.
		@Override public void backId(short id) {}
		@Override public void client(UUID uid, ClientApiStream stream) {}
		@Override public void sendMessages(Message[] msg) {}
		@Override public void sendMulticast(UUID[] uids, byte[] data) {}
		@Override public void sendMessageWithResult(Message msg) {}
		@Override public void createAccessGroup(UUID owner, UUID[] uids) {}
		@Override public void addToAccessGroup(UUID groupId, UUID uid) {}
		@Override public void removeFromAccessGroup(UUID groupId, UUID uid) {}
		@Override public void checkAccessForSendMessage(UUID uid) {}
		@Override public void resolverServers(short[] sid) {}
		@Override public void resolveClouds(UUID[] uids) {}
		@Override public void reportAppliedConfig(AppliedConfig[] configs) {}
		@Override public void getAccessGroups(UUID uid) {}
		@Override public void getAccessGroup(UUID groupId) {}
		@Override public void getAllAccessedClients(UUID uid) {}
		@Override public void checkAccessForSendMessage2(UUID uid1, UUID uid2) {}
		@Override public void sendTelemetry(Telemetry telemetry) {}
		@Override public void requestAccessGroupsForClients(UUID[] uids) {}
		@Override public void requestAccessGroupsItems(UUID[] ids) {}
		@Override public void sendAccessGroupForClient(UUID uid, UUID[] groups) {}
		@Override public void addItemsToAccessGroup(UUID id, UUID[] groups) {}
		@Override public void removeItemsFromAccessGroup(UUID id, UUID[] groups) {}
		@Override public void addAccessGroupsToClient(UUID uid, UUID[] groups) {}
		@Override public void removeAccessGroupsFromClient(UUID uid, UUID[] groups) {}
		@Override public void requestAllAccessedClients(UUID[] uids) {}
		@Override public void requestAccessCheck(AccessCheckPair[] requests) {}
		@Override public void getClientActivity(UUID uid, long fromTime, long toTime, int limit) {}
		@Override public void searchClientLogs(UUID uid, String query, int limit) {}
		@Override public void getClientConnections(UUID uid, int limit) {}
		@Override public void getClientMessages(UUID uid, long fromTime, long toTime, int limit) {}
		@Override public void setNextReadDelay(long delayMillis) {}
		@Override public void getUap(UUID uid) {}
		@Override public void requestWebRtcSession(UUID uid) {}
		@Override public void publishWebRtcSession(WebRtcSession session) {}
		@Override public void selfDestruct() {}
		@Override public void getServers() {}
		@Override public void getClientTiming(UUID uid) {}
		@Override public void openReceiveWindow(long durationMs) {}
		@Override public void switchVersion(int version) {}
		@Override public void setReceiveWindow(long startsInMs, long durationMs) {}
		@Override public void probePacket(int testId, int sequence, byte[] payload) {}
		@Override public void requestProbeReport(int testId, int firstSequence, int count) {}
		@Override public void getAlias() {}
		@Override public void setAlias(UUID alias) {}
	}
}
