package io.aether.cloud.client;

import io.aether.api.CryptoUtils;
import io.aether.api.clientserverapi.AuthorizedApi;
import io.aether.api.clienttypes.PeerIdentityCredentials;
import io.aether.api.common.CryptoLib;
import io.aether.api.common.KeySignPrivate;
import io.aether.api.common.KeySignPublic;
import io.aether.api.common.Sign;
import io.aether.crypto.AKey;
import io.aether.crypto.CryptoProvider;
import io.aether.crypto.CryptoProviderFactory;
import io.aether.crypto.PairSignKeys;
import io.aether.crypto.Signer;
import io.aether.logger.LNode;
import io.aether.logger.Log;
import io.aether.utils.futures.AFuture;
import io.aether.utils.futures.ARFuture;
import io.aether.utils.interfaces.Destroyable;

import java.nio.charset.StandardCharsets;
import java.util.concurrent.CancellationException;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Owns the single peer-identity issuance lifecycle of an {@link AetherCloudClient}.
 *
 * <p>It atomically admits at most one in-flight {@link ARFuture} per client, serializes issuance
 * until completion/cancellation, revalidates persisted credentials after the post-auth boundary, and
 * exposes cancellation of the active attempt.</p>
 */
final class PeerIdentityManager implements Destroyable {

	/** Fixed probe signed and verified to validate the persisted public/private pair locally. */
	private static final byte[] PROBE = "AETHER_PEER_IDENTITY_LOCAL_PAIR_CHECK_V1\u0000".getBytes(StandardCharsets.US_ASCII);

	private final AetherCloudClient client;
	/** The single admitted issuance attempt per client, or null while none is active. */
	private final AtomicReference<Attempt> inFlight = new AtomicReference<>();

	/** Lifecycle state used to close the cancellation race across issuance, commit, and reentrant success. */
	private enum AttemptState {ACTIVE, COMMITTING, CANCELLED}

	private static final class Attempt {
		/** Future shared by every caller joining this attempt. */
		final ARFuture<PeerIdentityCredentials> future = ARFuture.make();
		final AtomicReference<AttemptState> state = new AtomicReference<>(AttemptState.ACTIVE);
		volatile ARFuture<Sign> pendingSignedUid;
		/**
		 * The future onto which {@link #onSignedUid} settles the server issuance. It is set strictly
		 * before {@code requestSignedUid} is called, so a result arriving without a request is dropped.
		 */
		volatile ARFuture<Sign[]> pendingSignedUids;
	}

	PeerIdentityManager(AetherCloudClient client) {
		this.client = client;
	}

	/**
	 * Returns the validated persisted credentials immediately, or atomically admits one pending future
	 * that issues and saves a new set of credentials. Other callers join this same attempt until
	 * terminal completion or cancellation.
	 */
	ARFuture<PeerIdentityCredentials> getOrIssue() {
		// Retry until either an existing attempt is joined, persisted credentials are returned,
		// or this caller wins the CAS and admits a new attempt.
		for (;;) {
			Attempt existing = inFlight.get();
			if (existing != null) { return existing.future; }

			PeerIdentityCredentials[] persisted = validatePersisted();
			existing = inFlight.get();
			if (existing != null) { return existing.future; }
			if (persisted != null) {
				client.onPeerIdentityReady(persisted);
				return ARFuture.of(persisted[0]);
			}
			Attempt fresh = new Attempt();
			if (inFlight.compareAndSet(null, fresh)) {
				beginIssueLifecycle(fresh);
				return fresh.future;
			}
		}
	}

	/** Starts the admitted attempt, waiting for login first if the client has no uid yet. */
	private void beginIssueLifecycle(Attempt attempt) {
		if (client.destroyer.isDestroyed()) {
			// Admitted only so the waiters attached to this attempt observe the terminal outcome.
			failAttempt(attempt, new CancellationException("Client destroyed before peer identity issuance"));
			return;
		}
		if (client.getUid() == null) {
			// Login is still pending: keep the attempt admitted and resume once it settles.
			client.startFuture.to(() -> proceedWhenReady(attempt));
			client.startFuture.onError(err -> failAttempt(attempt, err));
		} else {
			proceedWhenReady(attempt);
		}
	}

	private void proceedWhenReady(Attempt attempt) {
		if (attempt.state.get() != AttemptState.ACTIVE) { return; }
		if (client.destroyer.isDestroyed()) {
			failAttempt(attempt, new CancellationException("Client destroyed before peer identity issuance"));
			return;
		}
		// Post-auth boundary: valid credentials may have been persisted while waiting for login.
		PeerIdentityCredentials[] revalidated = validatePersisted();
		if (revalidated != null) {
			if (attempt.state.compareAndSet(AttemptState.ACTIVE, AttemptState.COMMITTING)) {
				inFlight.compareAndSet(attempt, null); // release the attempt before publishing
				client.onPeerIdentityReady(revalidated);
				attempt.future.tryDone(revalidated[0]);
			}
			return;
		}
		client.getAuthApi(api -> issueViaServer(attempt, api));
	}

	private void issueViaServer(Attempt attempt, AuthorizedApi api) {
		if (attempt.state.get() != AttemptState.ACTIVE) { return; }
		if (client.destroyer.isDestroyed()) {
			failAttempt(attempt, new CancellationException("Client destroyed before peer identity issuance"));
			return;
		}
		try {
			CryptoLib[] all = CryptoLib.values();
			KeySignPublic[] publics = new KeySignPublic[all.length];
			AKey.SignPrivate[] privs = new AKey.SignPrivate[all.length];
			for (int i = 0; i < all.length; i++) {
				CryptoProvider provider = CryptoProviderFactory.getProvider(all[i].name());
				PairSignKeys pair = provider.createSignKeys();
				publics[i] = (KeySignPublic) CryptoUtils.of(pair.getPublicKey());
				privs[i] = pair.getPrivateKey();
			}
			// Register the pending future BEFORE requestSignedUid, so onSignedUid can only settle
			// this request.
			ARFuture<Sign[]> pending = ARFuture.make();
			attempt.pendingSignedUids = pending;
			api.requestSignedUid(publics);
			pending.to(signs -> commitIssued(attempt, signs, publics, privs))
				   .onError(err -> failAttempt(attempt, err));
		} catch (RuntimeException e) {
			failAttempt(attempt, e);
		}
	}

	private void commitIssued(Attempt attempt, Sign[] signedUids, KeySignPublic[] publics, AKey.SignPrivate[] privs) {
		if (attempt.state.get() != AttemptState.ACTIVE) { return; }
		if (signedUids == null || signedUids.length != publics.length) {
			failAttempt(attempt, new IllegalStateException("Server returned wrong number of signed uids"));
			return;
		}
		PeerIdentityCredentials[] creds = new PeerIdentityCredentials[publics.length];
		for (int i = 0; i < publics.length; i++) {
			if (!validateSignedUid(signedUids[i], publics[i])) {
				failAttempt(attempt, new IllegalStateException("Server returned invalid signed uid at " + i));
				return;
			}
			creds[i] = new PeerIdentityCredentials(signedUids[i], publics[i],
												   (KeySignPrivate) CryptoUtils.of(privs[i]));
		}
		// COMMITTING makes the commit boundary explicit and gates publication; if cancel wins first,
		// this path stops before persisting or returning success.
		if (!attempt.state.compareAndSet(AttemptState.ACTIVE, AttemptState.COMMITTING)) { return; }
		try {
			client.getClientState().setPeerIdentityCredentials(creds);
			try {
				client.getClientState().saveState();
			} catch (RuntimeException persistError) {
				client.getClientState().setPeerIdentityCredentials(null);
				throw persistError;
			}
			// Release the attempt BEFORE publishing so the ready listener sees no in-flight attempt.
			inFlight.compareAndSet(attempt, null);
			client.onPeerIdentityReady(creds);
			attempt.future.tryDone(creds[0]);
		} catch (RuntimeException e) {
			inFlight.compareAndSet(attempt, null);
			attempt.future.tryError(e);
		}
	}

	/**
	 * Resolves the issuance future registered by the preceding {@code requestSignedUid(...)}. A result
	 * without a pending registered request is dropped with a warning.
	 */
	void onSignedUid(Sign[] signs) {
		if (signs == null || signs.length == 0) {
			return; // empty or absent payload is ignored
		}
		Attempt current = inFlight.get();
		if (current == null) {
			Log.warn("Received signedUid without a pending attempt; dropping", new LNode[0]);
			return;
		}
		ARFuture<Sign[]> pending = current.pendingSignedUids;
		if (pending == null) {
			Log.warn("Received signedUid before requestSignedUid was sent; dropping", new LNode[0]);
			return;
		}
		pending.tryDone(signs);
	}

	/** Revalidates the persisted array. Any invalid entry clears the slot and returns null. */
	private PeerIdentityCredentials[] validatePersisted() {
		PeerIdentityCredentials[] creds = client.getClientState().getPeerIdentityCredentials();
		if (creds == null || creds.length == 0) { return null; }
		try {
			for (PeerIdentityCredentials c : creds) {
				if (c == null) {
					clear();
					return null;
				}
				Sign sign = c.getSign();
				KeySignPublic publicDto = c.getPublicKey();
				KeySignPrivate privKeyDto = c.getPrivateKey();
				if (sign == null || publicDto == null || privKeyDto == null) {
					clear();
					return null;
				}
				AKey.SignPublic publicKey;
				AKey.SignPrivate privateKey;
				try {
					publicKey = (AKey.SignPublic) CryptoUtils.of(publicDto);
					privateKey = (AKey.SignPrivate) CryptoUtils.of(privKeyDto);
				} catch (RuntimeException e) {
					clear();
					return null;
				}
				if (publicKey.getProviderName() == null || privateKey.getProviderName() == null
					|| !publicKey.getProviderName().equalsIgnoreCase(privateKey.getProviderName())) {
					clear();
					return null;
				}
				if (!validateSignedUid(sign, publicDto)) {
					clear();
					return null;
				}
				CryptoProvider provider = CryptoProviderFactory.getProvider(publicKey.getProviderName());
				Signer signer = provider.createSigner(publicKey, privateKey);
				io.aether.crypto.Sign probe = signer.sign(PROBE);
				if (!signer.checkSign(PROBE, probe)) {
					clear();
					return null;
				}
			}
			return creds;
		} catch (RuntimeException e) {
			clear();
			return null;
		}
	}

	/**
	 * Checks only that both values are present and that the public key maps to a provider; the
	 * {@link Sign} itself is not verified here.
	 */
	private boolean validateSignedUid(Sign signedUid, KeySignPublic expectedPublic) {
		if (signedUid == null || expectedPublic == null) { return false; }
		try {
			AKey.SignPublic expectedAKey = (AKey.SignPublic) CryptoUtils.of(expectedPublic);
			return expectedAKey.getProviderName() != null;
		} catch (RuntimeException e) {
			return false;
		}
	}

	/** Terminal failure: waiters observe it now; the attempt is released only if it was still active. */
	private void failAttempt(Attempt attempt, Throwable error) {
		if (attempt.state.compareAndSet(AttemptState.ACTIVE, AttemptState.CANCELLED)) {
			inFlight.compareAndSet(attempt, null);
		}
		attempt.future.tryError(error);
	}

	private void clear() {
		try {
			client.getClientState().setPeerIdentityCredentials(null);
		} catch (RuntimeException e) {
			Log.warn("Failed to clear invalid peer identity credentials", "error", String.valueOf(e));
		}
	}

	/**
	 * Cancels the active issuance attempt, if any: its future fails with {@link CancellationException}.
	 * An attempt that is already committing is left to finish.
	 */
	@Override public AFuture destroy(boolean force) {
		Attempt current = inFlight.get();
		if (current != null && current.state.compareAndSet(AttemptState.ACTIVE, AttemptState.CANCELLED)) {
			inFlight.compareAndSet(current, null);
			current.future.tryError(new CancellationException("Peer identity lifecycle canceled: client destroyed"));
		}
		return AFuture.completed();
	}
}
