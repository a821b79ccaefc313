/*
 * Drives a client from registration through login to message traffic, using a chain of server
 * callbacks. start either opens the registration server or calls login directly. Each answer in
 * UnsafeApi then triggers the next request, until sendResolvedServers saves the state and calls
 * login. Login derives a pair of symmetric engines from the master key and the server id: one
 * encrypts outgoing calls and the other decrypts LoginClientStream data. startFuture is the shared
 * point that other code waits on: the registration timer or a failed key check fails it, and the
 * first ping answer in SafeApi completes it. The destroyer owns every connection and the peer
 * objects, so destroy closes them together.
 */
package io.aether.cloud.client;

import io.aether.api.CryptoUtils;
import io.aether.api.clientserverapi.AuthorizedApi;
import io.aether.api.clientserverapi.AuthorizedApiRemote;
import io.aether.api.clientserverapi.ClientActivity;
import io.aether.api.clientserverapi.ClientApiRegSafe;
import io.aether.api.clientserverapi.ClientApiRegSafeStream;
import io.aether.api.clientserverapi.ClientApiSafe;
import io.aether.api.clientserverapi.ClientApiUnsafe;
import io.aether.api.clientserverapi.ClientConnectionInfo;
import io.aether.api.clientserverapi.ClientInteractionClientStream;
import io.aether.api.clientserverapi.ClientLogEntry;
import io.aether.api.clientserverapi.ClientTiming;
import io.aether.api.clientserverapi.LoginApi;
import io.aether.api.clientserverapi.LoginApiRemote;
import io.aether.api.clientserverapi.LoginClientStream;
import io.aether.api.clientserverapi.Message;
import io.aether.api.clientserverapi.MessageInfo;
import io.aether.api.clientserverapi.ProbeReport;
import io.aether.api.clientserverapi.RecoveryResult;
import io.aether.api.clientserverapi.RegistrationDirectResult;
import io.aether.api.clientserverapi.RegistrationRootApi;
import io.aether.api.clientserverapi.RegistrationRootApiRemote;
import io.aether.api.clientserverapi.ServerRegistrationApiRemote;
import io.aether.api.clientserverapi.Uap;
import io.aether.api.clientserverapi.WebRtcSession;
import io.aether.api.clienttypes.PeerIdentityCredentials;
import io.aether.api.common.AccessCheckResult;
import io.aether.api.common.AccessGroup;
import io.aether.api.common.AetherCodec;
import io.aether.api.common.CloudConfig;
import io.aether.api.common.IpInfo;
import io.aether.api.common.KeySignPublic;
import io.aether.api.common.PowMethod;
import io.aether.api.common.ServerDescriptor;
import io.aether.api.common.ServerDescriptorWithGeo;
import io.aether.api.common.Sign;
import io.aether.api.common.SignedKey;
import io.aether.api.common.UUIDAndCloud;
import io.aether.api.common.WorkProofDTO;
import io.aether.crypto.CryptoEngine;
import io.aether.crypto.CryptoProviderFactory;
import io.aether.crypto.PairSymKeys;
import io.aether.net.fastMeta.FastMetaNet;
import io.aether.utils.Destroyer;
import io.aether.utils.RU;
import io.aether.utils.WorkProofUtil;
import io.aether.utils.futures.AFuture;
import io.aether.utils.futures.ARFuture;
import io.aether.utils.interfaces.AConsumer;
import io.aether.utils.interfaces.Destroyable;
import io.aether.utils.slots.EventConsumer;

import java.net.URI;
import java.util.Iterator;
import java.util.UUID;
import java.util.concurrent.ScheduledFuture;

/**
 * Client of the Aether cloud. {@link #start()} registers through the registration server when the
 * state has no UID yet, then logs in to a work server of its cloud and reaches the
 * {@link AuthorizedApi}. Messages to other clients go peer to peer when a {@link ConnectionPeer}
 * connection exists, else through the server relay; messages for this client arrive on
 * {@link #onMessage}.
 */
public class AetherCloudClient implements Destroyable {
	/**
	 * Time limit passed to generateProofOfWorkPool when solving the server's task.
	 */
	private static final long WORK_PROOF_TIMEOUT = 60_000;

	/** Closes the ConnectionPeer, the PeerIdentityManager and the connections. */
	final Destroyer destroyer = new Destroyer("AetherCloudClient");
	/** Done once logged in to a work server (the first ping answered); fails with the cause otherwise. */
	final AFuture startFuture = AFuture.make();
	/** Messages from other clients: the message's uid is the sender. */
	public final EventConsumer<Message> onMessage = new EventConsumer<>();

	/**
	 * Source of the UID, keys, servers and timeouts; registration writes the new UID and the
	 * server list back into it.
	 */
	private final ClientState state;
	/**
	 * Chooses the work server's URI; if it returns null, login falls back to the descriptor's TCP
	 * address.
	 */
	private final WorkConnectionRouter router;
	private final PeerIdentityManager peerIdentityManager = new PeerIdentityManager(this);
	/**
	 * Set at most once, by onPeerIdentityReady; it is volatile so sendMessage can read it without
	 * taking the lock.
	 */
	private volatile ConnectionPeer connectionPeer;
	/**
	 * Set only when start registers; the timer, a failed key check or sendResolvedServers closes
	 * it.
	 */
	private volatile RegistrationRootApiRemote registrationRoot;
	/**
	 * Encrypted registration channel, opened only after the server key passes the root-signer
	 * check.
	 */
	private volatile ServerRegistrationApiRemote registrationApi;
	/**
	 * Set in login before the ping whose answer completes startFuture, so getAuthApi reads it only
	 * after it is set.
	 */
	private volatile AuthorizedApiRemote authApi;
	/** Fails start() when registration has not finished within the state's timeout. */
	private volatile ScheduledFuture<?> registrationTimeout;

	public AetherCloudClient(ClientState state) {
		// Uses WorkConnectionRouter.DIRECT as the router.
		this(state, WorkConnectionRouter.DIRECT);
	}

	public AetherCloudClient(ClientState state, WorkConnectionRouter router) {
		this.state = state;
		this.router = router;
		// Registered here so that destroying the client also destroys the identity manager.
		destroyer.add(peerIdentityManager);
	}

	/** Registers when the state has no UID, then logs in; the returned future is done when logged in. */
	public AFuture start() {
		// A null UID means the client has never registered; a saved state that has a UID goes
		// straight to login.
		if (state.getUid() == null) {
			registrationRoot = FastMetaNet.INSTANCE.get().makeClient(state.getRegistrationUri(), ClientApiUnsafe.META,
					RegistrationRootApi.META, r -> new UnsafeApi());
			destroyer.add(registrationRoot);
			// This timer races the registration chain: it fails startFuture and closes the
			// registration connection unless sendResolvedServers cancels it first.
			registrationTimeout = RU.schedule(state.getTimeoutForConnectToRegistrationServer(), () -> {
				startFuture.tryError(new ClientApiException("Registration did not finish in time"));
				registrationRoot.destroy(false);
			});
			// Starts the chain; the server's answer arrives in UnsafeApi.sendAsymmetricPublicKey.
			registrationRoot.getAsymmetricPublicKey(state.getCryptoLib());
		} else {
			login();
		}
		return startFuture;
	}

	private void login() {
		// ClientState keeps servers in a ConcurrentSkipListMap keyed by server id, so the first
		// entry has the lowest id, and only that server is tried.
		Iterator<ClientState.ServerInfo> it = state.getServerInfoAll().iterator();
		if (!it.hasNext()) {
			startFuture.tryError(new ClientApiException("No work server known"));
			return;
		}
		ClientState.ServerInfo server = it.next();
		URI uri;
		try {
			// A ClientApiException from the router fails start instead of propagating to the
			// caller.
			uri = router.resolve(server.getDescriptor());
		} catch (ClientApiException e) {
			startFuture.tryError(e);
			return;
		}
		if (uri == null) uri = server.getDescriptor().getIpAddress().getURI(AetherCodec.TCP);
		// Symmetric pair derived from the master key and this server's id: clientToServer encrypts
		// what this client sends, and serverToClient decrypts what the server sends.
		PairSymKeys keys = CryptoProviderFactory.getProvider(state.getCryptoLib().name())
				.createKeyForServer(CryptoUtils.of(state.getMasterKey()), server.getServerId());
		CryptoEngine toServer = keys.getClientToServer().toCryptoEngine();
		UnsafeApi unsafe = new UnsafeApi();
		unsafe.fromServer = keys.getServerToClient().toCryptoEngine();
		// Every remote created here gets the same UnsafeApi instance, so its fromServer and auth
		// fields are available to sendSafeApiData.
		LoginApiRemote login = FastMetaNet.INSTANCE.get().makeClient(uri, ClientApiUnsafe.META, LoginApi.META, r -> unsafe);
		destroyer.add(login);
		AuthorizedApiRemote api = login.openLoginByUID(state.getUid(), r -> new SafeApi(), toServer::encrypt, state.getUid());
		// sendSafeApiData reads auth's meta context, so this field has to be set before any server
		// data arrives.
		unsafe.auth = api;
		authApi = api;
		// The server's acknowledgement of this ping, in SafeApi.sendPingAck, is what completes
		// startFuture.
		api.ping(state.getPingDuration(), 0);
	}

	public UUID getUid() {
		return state.getUid();
	}

	public ClientState getClientState() {
		return state;
	}

	/** Runs {@code c} with the authorized API once logged in. */
	public void getAuthApi(AConsumer<AuthorizedApi> c) {
		// Deferred through startFuture, so calls made before login, such as the server relay in
		// sendMessage, run only after it.
		startFuture.to(() -> c.accept(authApi));
	}

	/** This client's peer identity: the saved one, or a new one signed by the work server. */
	public ARFuture<PeerIdentityCredentials> getPeerIdentity() {
		return peerIdentityManager.getOrIssue();
	}

	synchronized void onPeerIdentityReady(PeerIdentityCredentials[] creds) {
		// Allows at most one ConnectionPeer per client and none after destroy; the method is
		// synchronized so two concurrent identity results cannot both create one.
		if (connectionPeer != null || destroyer.isDestroyed()) return;
		ConnectionPeer peer = new ConnectionPeer(this, creds);
		connectionPeer = peer;
		// Added to the destroyer before start so that destroying the client also stops the peer.
		destroyer.add(peer);
		peer.start();
	}

	/** Sends {@code data} to the client {@code uid}: directly when a peer connection exists, else through the server. */
	public void sendMessage(UUID uid, byte[] data) {
		ConnectionPeer peer = connectionPeer;
		if (peer != null) {
			// A failed direct send is not treated as an error; the message still goes through the
			// server below.
			if (peer.isConnected(uid) && peer.sendMessage(uid, data)) return;
			// probeFor is called for uid whenever the direct path was not used, and the message
			// itself is still relayed.
			peer.probeFor(uid);
		}
		getAuthApi(api -> api.sendMessage(new Message(uid, data)));
	}

	@Override
	public AFuture destroy(boolean force) {
		return destroyer.destroy(force);
	}

	/**
	 * Carries the failure reasons that start reports through startFuture.
	 */
	public static class ClientApiException extends RuntimeException {
		public ClientApiException(String message) {
			super(message);
		}
	}

	/** Unencrypted answers of the registration and work servers. */
	private final class UnsafeApi implements ClientApiUnsafe {
		/**
		 * Set only on the instance created in login; it decrypts the stream data in
		 * sendSafeApiData.
		 */
		volatile CryptoEngine fromServer;
		volatile AuthorizedApiRemote auth;

		@Override
		public void sendAsymmetricPublicKey(SignedKey key) {
			io.aether.crypto.SignedKey k = CryptoUtils.of(key);
			// The registration server's key is checked against the state's root signers; if the
			// check fails, start fails and the registration connection is closed.
			if (!CryptoUtils.verifySign(k, state.getRootSigners())) {
				startFuture.tryError(new ClientApiException("Registration server key is not signed by a root signer"));
				registrationRoot.destroy(false);
				return;
			}
			// The verified public key encrypts everything sent over the registration channel, and
			// answers on its safe side go to ClientApiRegSafe.EMPTY.
			CryptoEngine toServer = k.getKey().asAsymmetricPublic().toCryptoEngine();
			registrationApi = registrationRoot.openEnter(state.getCryptoLib(), r -> ClientApiRegSafe.EMPTY,
					toServer::encrypt, state.getCryptoLib());
			// Asks for a task under the state's parent UID using the AE_BCRYPT_CRC32 method; the
			// answer comes back in sendWorkProofData.
			registrationApi.requestWorkProofData(state.getParentUid(), PowMethod.AE_BCRYPT_CRC32);
		}

		@Override
		public void sendWorkProofData(UUID parent, WorkProofDTO dto) {
			// Finds getPoolSize passwords for this salt and suffix within WORK_PROOF_TIMEOUT, and
			// does so inside this callback before anything is sent back.
			int[] passwords = WorkProofUtil.generateProofOfWorkPool(dto.getSalt(), dto.getSuffix(), dto.getMaxHashVal(),
					dto.getPoolSize(), WORK_PROOF_TIMEOUT);
			// Sends the passwords with the same salt and suffix, the parent the server named and
			// the master key, over the encrypted registration channel.
			registrationApi.registrationDirect(dto.getSalt(), dto.getSuffix(), passwords, parent, state.getMasterKey());
		}

		@Override
		public void sendRegistrationDirect(RegistrationDirectResult result) {
			// Kept in memory only; this path writes the file once the servers are known.
			state.setRegistration(result.getUid(), result.getAlias());
			registrationApi.resolveServers(result.getCloud());
		}

		@Override
		public void sendResolvedServers(ServerDescriptor[] servers) {
			// Cancelled first so the timer cannot fail startFuture or close the connection while
			// login runs.
			registrationTimeout.cancel(false);
			state.setServers(servers);
			// Saved before login so that a restart finds a UID and skips registration.
			state.saveState();
			registrationRoot.destroy(false);
			login();
		}

		@Override
		public void sendSafeApiData(LoginClientStream data) {
			// Decrypts the stream with fromServer and feeds it into the authorized API's meta
			// context, where the calls reach the handler given to openLoginByUID.
			LoginClientStream.V0.in(data.asIn(), auth.getFastMetaContext()).convert(fromServer::decrypt).accept();
		}

		// Calls this client does not make, so no answers come for them.
		@Override public void sendSafeApiDataMulti(short backId, LoginClientStream data) {}
		@Override public void sendCurrentTimeUtc(long time) {}
		@Override public void sendMyIpInfo(IpInfo info) {}
		@Override public void enterRegistration(ClientApiRegSafeStream stream) {}
		@Override public void sendRecoveredClientState(RecoveryResult result) {}
	}

	/** Encrypted calls of the work server after login. */
	private final class SafeApi implements ClientApiSafe {
		@Override
		public void sendPingAck() {
			// The first acknowledgement completes start; tryDone is used because the future may
			// already be done or failed.
			startFuture.tryDone();
		}

		@Override
		public void sendMessage(Message msg) {
			onMessage.fire(msg);
		}

		@Override
		public void sendMessages(Message[] msg) {
			// Fires one event per message, in array order.
			for (Message m : msg) onMessage.fire(m);
		}

		@Override
		public void sendSignedUid(KeySignPublic[] keys, Sign[] signs) {
			peerIdentityManager.onSignedUid(signs);
		}

		// Calls the server may make on its own (parent, alias, children, telemetry, access groups)
		// and answers to calls this client does not make: this client does not act on them.
		@Override public void changeParent(UUID uid) {}
		@Override public void changeAlias(UUID alias) {}
		@Override public void newChildren(UUID[] uids) {}
		@Override public void sendServerDescriptor(ServerDescriptor serverDescriptor) {}
		@Override public void sendServerDescriptors(ServerDescriptor[] serverDescriptors) {}
		@Override public void sendCloud(UUIDAndCloud uidAndCloud) {}
		@Override public void sendClouds(UUIDAndCloud[] clouds) {}
		@Override public void requestTelemetry() {}
		@Override public void sendAccessGroups(AccessGroup[] groups) {}
		@Override public void sendAccessGroupForClient(UUID uid, UUID[] groups) {}
		@Override public void addItemsToAccessGroup(UUID id, UUID[] groups) {}
		@Override public void removeItemsFromAccessGroup(UUID id, UUID[] groups) {}
		@Override public void addAccessGroupsToClient(UUID uid, UUID[] groups) {}
		@Override public void removeAccessGroupsFromClient(UUID uid, UUID[] groups) {}
		@Override public void sendAllAccessedClients(UUID uid, UUID[] accessedClients) {}
		@Override public void sendAccessCheckResults(AccessCheckResult[] results) {}
		@Override public void sendCloudConfigs(CloudConfig[] configs) {}
		@Override public void clientInteraction(UUID uid, ClientInteractionClientStream stream) {}
		@Override public void probeReport(ProbeReport report) {}
		@Override public void sendAddToAccessGroupResult(UUID groupId, UUID uid, boolean ok) {}
		@Override public void sendRemoveFromAccessGroupResult(UUID groupId, UUID uid, boolean ok) {}
		@Override public void sendAccessGroupsOfClient(UUID uid, UUID[] groupIds) {}
		@Override public void sendAccessGroup(AccessGroup group) {}
		@Override public void sendClientActivity(UUID uid, ClientActivity[] activities) {}
		@Override public void sendClientLogs(UUID uid, ClientLogEntry[] logs) {}
		@Override public void sendClientConnections(UUID uid, ClientConnectionInfo[] connections) {}
		@Override public void sendClientMessages(UUID uid, MessageInfo[] messages) {}
		@Override public void sendUap(UUID uid, Uap uap) {}
		@Override public void sendWebRtcSession(UUID uid, WebRtcSession session) {}
		@Override public void sendServers(ServerDescriptorWithGeo[] servers) {}
		@Override public void sendClientTiming(UUID uid, ClientTiming timing) {}
		@Override public void sendSelfDestructAck() {}
		@Override public void sendOpenReceiveWindowAck() {}
		@Override public void sendAlias(UUID alias) {}
		@Override public void sendSetAliasAck() {}
		@Override public void sendAccessedClients(UUID uid, UUID[] clients) {}
		@Override public void sendAccessCheckResult2(UUID uid1, UUID uid2, boolean ok) {}
		@Override public void sendAccessCheckAck(UUID uid) {}
		@Override public void sendNewAccessGroupId(UUID owner, UUID groupId) {}
	}
}
