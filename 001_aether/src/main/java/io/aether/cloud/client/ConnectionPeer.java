package io.aether.cloud.client;

import io.aether.api.CryptoUtils;
import io.aether.api.clienttypes.PeerIdentityCredentials;
import io.aether.api.common.KeySignPublic;
import io.aether.api.common.ServerDescriptor;
import io.aether.api.common.SignedKey;
import io.aether.api.peerapi.PeerRootApi;
import io.aether.api.peerapi.PeerRootApiLocal;
import io.aether.api.peerapi.PeerRootApiRemote;
import io.aether.api.peerapi.PeerSessionStream;
import io.aether.crypto.SignChecker;
import io.aether.logger.Log;
import io.aether.net.fastMeta.FastMeta;
import io.aether.net.fastMeta.FastMetaBroadcast;
import io.aether.net.fastMeta.FastMetaNet;
import io.aether.net.fastMeta.FastMetaServer;
import io.aether.net.fastMeta.MetaContext;
import io.aether.utils.HexUtils;
import io.aether.utils.Settings;
import io.aether.utils.dataio.DataInOut;

import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Random;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Package-private holder for the "peer connections" feature of
 * {@link AetherCloudClient}.
 *
 * <p>Lifecycle:</p>
 * <ul>
 *   <li>{@link #start()} boots a single {@link FastMetaServer} on a free
 *       UDP port (scanned from {@link #BROADCAST_PORT_BASE} and up to
 *       {@link #BROADCAST_PORT_COUNT} attempts), creates one broadcast
 *       client per candidate port and announces our nonce.</li>
 *   <li>{@link #close()} tears the broadcast clients and the server down.</li>
 * </ul>
 */
final class ConnectionPeer implements AutoCloseable {

    /** Base UDP port for the ConnectionPeer server. Lookup scans up to {@link #BROADCAST_PORT_COUNT} consecutive ports. */
    private static final int BROADCAST_PORT_BASE = 57321;
    /** Number of consecutive ports tried when looking for a free bind slot. */
    private static final int BROADCAST_PORT_COUNT = 10;

    /** Limited broadcast address used for outgoing announcements. */
    private static final String BROADCAST_ADDRESS = "255.255.255.255";
    /** Setting that points the announcements at another address instead of {@link #BROADCAST_ADDRESS}. */
    static final String BROADCAST_ADDRESS_SETTING = "aether.peer.broadcastAddress";

    private final AetherCloudClient client;

    /** Local identity credentials to present to other peers when participating in handshakes. */
    private final PeerIdentityCredentials[] creds;

    /** Single flag for both server and broadcast-client lifecycle. */
    private final AtomicBoolean closed = new AtomicBoolean();

    /** Our listen server — bound to 0.0.0.0:&lt;listenPort&gt;. Guaranteed non-null after start(). */
    private FastMetaServer<PeerRootApi> server;

    /** UDP port {@link #server} is bound to. Guaranteed &gt;0 after start(). */
    private int listenPort = -1;

    /**
     * Broadcast clients — one per port in [BROADCAST_PORT_BASE .. BASE+COUNT).
     * Each {@link FastMetaBroadcast} can address ONLY one destination port, so
     * to announce ourselves on all slots we need one client per port. Whoever
     * is listening on any of those ports (possibly another copy of us with a
     * different free port) picks up the HELLO.
     */
    private final List<FastMetaBroadcast<PeerRootApi>> broadcasts =
            new java.util.concurrent.CopyOnWriteArrayList<>();

    /** Our own nonce. Stable for this client instance. */
    private volatile int myNonce = 0;

    /** Remote peers we are connected to, keyed by their UUID. */
    private final Map<UUID, PeerRootApiRemote> remotes = new ConcurrentHashMap<>();

    /**
     * Self-endpoints detected via matching nonces. Populated when we receive
     * a {@link PeerRootApi#nonce(int)} whose value equals {@link #myNonce} —
     * that means the peer on that endpoint is us. Keys are "ip:port" strings.
     */
    private final java.util.Set<String> selfEndpoints =
            ConcurrentHashMap.newKeySet();

    /**
     * Remote UUIDs we've been asked / have actively sought, keyed by the
     * 16-bit short hash we'd see on the wire. When an inbound
     * {@link PeerRootApi#hello} arrives, its {@code uidHash} is looked up
     * here; a match tells us which full UUID to run the certificate chain
     * check against. Populated by {@link #probeFor(UUID)}.
     */
    private final Map<Short, UUID> wantedHashes = new ConcurrentHashMap<>();

    ConnectionPeer(AetherCloudClient client, PeerIdentityCredentials[] creds) {
        this.client = client;
        this.creds = creds;
    }

    /**
     * Binds a UDP server and broadcast clients and publishes our nonce.
     * The first free port in [{@link #BROADCAST_PORT_BASE} ..
     * {@link #BROADCAST_PORT_BASE} + {@link #BROADCAST_PORT_COUNT})
     * is used for the listener.
     */
    void start() {
        Log.info("ConnectionPeer: starting",
                "myUid", client.getUid(),
                "portRange", BROADCAST_PORT_BASE + ".." + (BROADCAST_PORT_BASE + BROADCAST_PORT_COUNT - 1));

        FastMetaNet net = FastMetaNet.INSTANCE.get();

        FastMetaServer<PeerRootApi> chosen = null;
        int chosenPort = -1;
        // The first port whose bind does not throw wins. Any RuntimeException is treated as busy
        // and the next port is tried.
        for (int i = 0; i < BROADCAST_PORT_COUNT; i++) {
            int p = BROADCAST_PORT_BASE + i;
            try {
                chosen = net.makeServer(URI.create("udp://0.0.0.0:" + p),
                        PeerRootApi.META, this::makeLocal);
                chosenPort = p;
                break;
            } catch (RuntimeException e) {
                Log.info("ConnectionPeer: port busy, trying next", "port", p);
            }
        }
        // When all ports fail, server stays null and no broadcast clients exist. A later probeFor
        // then skips because broadcasts is empty.
        if (chosen == null) {
            throw new RuntimeException("ConnectionPeer: no free UDP port in range "
                    + BROADCAST_PORT_BASE + ".." + (BROADCAST_PORT_BASE + BROADCAST_PORT_COUNT - 1));
        }
        this.server = chosen;
        this.listenPort = chosenPort;
        Log.info("ConnectionPeer: listener bound", "listenPort", chosenPort);

        /* One broadcast slot per candidate port, so every listener in the
         * range can receive our announcements. */
        String address = Objects.requireNonNullElse(Settings.getString(BROADCAST_ADDRESS_SETTING), BROADCAST_ADDRESS);
        for (int i = 0; i < BROADCAST_PORT_COUNT; i++) {
            int p = BROADCAST_PORT_BASE + i;
            URI sendUri = URI.create("udp://" + address + ":" + p);
            broadcasts.add(net.makeBroadcastClient(sendUri, PeerRootApi.META,
                    this::makeLocal));
        }

        /* Generated once per client instance; an echo of this value marks
         * the endpoint as ourselves. */
        myNonce = new Random().nextInt();

        Log.info("ConnectionPeer: announcing nonce", "myUid", client.getUid(),
                "myNonce", myNonce);

        // Sent only after myNonce is assigned, so an echo compares against the final value. A
        // nonce arriving before the assignment is compared with 0.
        for (FastMetaBroadcast<PeerRootApi> bc : broadcasts) {
            bc.send(PeerRootApi.META, remote -> remote.nonce(myNonce));
        }
        server.ready().to(() -> Log.info("ConnectionPeer: server is ready",
                "myUid", client.getUid(), "listenPort", listenPort));
    }

    private PeerRootApi makeLocal(MetaContext ctx) {
        return new PeerRootApiLocal<PeerRootApiRemote>(null) {
            @Override
            public void hello(short uidHash, SignedKey[] serverKeys,
                    SignedKey[] peerSigns, SignedKey[] peerKeys,
                    short[] requestUidHash) {
                ConnectionPeer.this.onHello(ctx, uidHash, serverKeys, peerSigns,
                        peerKeys, requestUidHash);
            }

            @Override
            public void enter(PeerSessionStream stream) {
                Log.info("ConnectionPeer: incoming enter is not implemented yet");
            }

            @Override
            public void nonce(int data) {
                ConnectionPeer.this.onNonce(ctx, data);
            }
        };
    }

    /**
     * Nonce arrived — compare with our own. Same nonce (our own broadcast
     * echoed back) means a self-reference; its {@code "ip:port"} is added
     * to {@link #selfEndpoints}. Other nonces are only logged.
     */
    private void onNonce(MetaContext ctx, int data) {
        String endpoint = endpointOf(ctx);
        boolean fromMe = data == myNonce;

        Log.info("ConnectionPeer: nonce received", "myUid", client.getUid(),
                "myNonce", myNonce, "theirNonce", data,
                "endpoint", endpoint, "fromMe", fromMe);

        if (fromMe) {
            selfEndpoints.add(endpoint);
        }
    }

    /** Builds "ip:port" from the context's sender properties (1 = ip, 2 = port). */
    private static String endpointOf(MetaContext ctx) {
        Object ip = ctx.getProperty(1);
        Object port = ctx.getProperty(2);
        // A missing property renders as "null", so contexts lacking sender info all share one
        // endpoint key.
        return ip + ":" + port;
    }

    /**
     * Peer HELLO arrived. Two independent triggers:
     * <ol>
     *   <li><b>Reciprocation</b> — the packet addresses us by name
     *       ({@code requestUidHash} contains our hash). Send back our own
     *       HELLO.</li>
     *   <li><b>Certificate chain check</b> — our local {@link #wantedHashes}
     *       has the sender's short hash. Verify the chain
     *       {server → peerSign → peerKeys} against our root signers.</li>
     * </ol>
     */
    private void onHello(MetaContext ctx, short uidHash, SignedKey[] serverKeys,
            SignedKey[] peerSigns, SignedKey[] peerKeys, short[] requestUidHash) {
        String endpoint = endpointOf(ctx);
        Log.info("ConnectionPeer: hello received",
                "myUid", client.getUid(),
                "myHash", shortHash(client.getUid()),
                "theirHash", uidHash,
                "endpoint", endpoint,
                "serverKeys", serverKeys == null ? -1 : serverKeys.length,
                "peerSigns", peerSigns == null ? -1 : peerSigns.length,
                "peerKeys", peerKeys == null ? -1 : peerKeys.length,
                "requestUidHash", requestUidHash == null ? "null" : Arrays.toString(requestUidHash));

        // This must run before reciprocation. Without it, our own broadcast echoed back with our
        // hash requested would make us reply to ourselves. Only endpoints already seen echoing our
        // nonce are filtered.
        if (selfEndpoints.contains(endpoint)) {
            Log.info("ConnectionPeer: ignoring our own hello (endpoint match)",
                    "endpoint", endpoint);
            return;
        }

        /* 1) Reciprocation trigger. */
        boolean theyWantUs = false;
        if (requestUidHash != null) {
            short myHash = shortHash(client.getUid());
            for (short h : requestUidHash) {
                if (h == myHash) { theyWantUs = true; break; }
            }
        }
        // Reciprocation is independent of the chain check below. We reply even when the sender is
        // unknown to us or its chain later fails.
        if (theyWantUs) {
            Log.info("ConnectionPeer: hello is addressed to us, replying with our keys",
                    "theirHash", uidHash, "endpoint", endpoint);
            // Failure is contained so the chain check below still runs for the same packet.
            try {
                answerHello();
            } catch (RuntimeException e) {
                Log.warn("ConnectionPeer: failed to reply to hello", e);
            }
        }

        /* 2) Certificate chain check. */
        UUID remoteUid = wantedHashes.get(uidHash);
        // A hash we never probed for is ignored. Only probeFor adds entries, so no chain check
        // happens before the first probe.
        if (remoteUid != null) {
            Log.info("ConnectionPeer: hello matches a peer we are looking for",
                    "theirHash", uidHash, "theirUid", remoteUid);
            // Success and failure here only log. No connection state is recorded by this handler.
            try {
                verifyChain(remoteUid, serverKeys, peerSigns, peerKeys);
            } catch (RuntimeException e) {
                Log.warn("ConnectionPeer: hello chain verification failed for known peer",
                        "theirUid", remoteUid, "error", String.valueOf(e));
                return;
            }
            Log.info("ConnectionPeer: hello chain verified",
                    "theirUid", remoteUid, "theirHash", uidHash);
        } else {
            Log.info("ConnectionPeer: hello does not match any known peer; ignoring",
                    "theirHash", uidHash);
        }
    }

    /**
     * Re-broadcasts our HELLO in reply to an incoming one that named us.
     * Payload = same structure as {@link #probeFor(UUID)} but with an empty
     * {@code requestUidHash}.
     */
    private void answerHello() {
        short myHash = shortHash(client.getUid());
        SignedKey[] serverKeys = localServerKeys();
        SignedKey[] peerSigns = localPeerSigns();
        // We send no peer keys, so the recipient's step 3 passes with zero keys.
        SignedKey[] peerKeys = new SignedKey[0];

        for (FastMetaBroadcast<PeerRootApi> bc : broadcasts) {
            // requestUidHash is empty, so a recipient never treats this reply as addressed to it.
            // Two peers therefore do not keep answering each other.
            bc.send(PeerRootApi.META, remote -> remote.hello(
                    myHash, serverKeys, peerSigns, peerKeys,
                    new short[0]));
        }
    }

    /**
     * Certificate chain verification:
     * <ol>
     *   <li>At least one {@link SignedKey} from {@code serverKeys} is
     *       signed by one of our {@link ClientState#getRootSigners()}
     *       authorities — that's the "known server" anchor.</li>
     *   <li>At least one {@code peerSigns[i]} is signed by a verified
     *       {@code serverKeys[j]}.</li>
     *   <li>If any {@code peerKeys} are given, at least one is signed by the
     *       verified {@code peerSigns[i]}.</li>
     * </ol>
     *
     * @throws IllegalArgumentException if any chain component is null.
     * @throws IllegalStateException if any step fails.
     */
    private void verifyChain(UUID remoteUid, SignedKey[] serverKeys,
            SignedKey[] peerSigns, SignedKey[] peerKeys) {
        // All three arrays must be present. An empty peerKeys is accepted; a null one is not.
        if (serverKeys == null || peerSigns == null || peerKeys == null) {
            throw new IllegalArgumentException("null chain component");
        }
        Iterable<SignChecker> roots = client.getClientState().getRootSigners();

        /* 1. Find trusted serverKey. Match by the lib that the SignedKey
         *    itself names. */
        java.util.List<SignedKey> trustedServerKeys = new java.util.ArrayList<>();
        for (SignedKey sk : serverKeys) {
            String lib = providerOf(sk);
            for (SignChecker root : roots) {
                // A root only vouches for keys from its own crypto library. Mismatched pairs are
                // skipped rather than failing.
                if (!lib.equalsIgnoreCase(root.getCryptoProvider().getCryptoLibName())) {
                    continue;
                }
                // The root's signature covers the raw key bytes of the server key.
                if (root.checkSign(sk.getKey().getData(), CryptoUtils.of(sk.getSign()))) {
                    trustedServerKeys.add(sk);
                    // One matching root is enough; the same server key is not added twice.
                    break;
                }
            }
        }
        if (trustedServerKeys.isEmpty()) {
            throw new IllegalStateException("no trusted server key");
        }
        Log.info("ConnectionPeer: chain step 1/3 OK — server key trusted",
                "theirUid", remoteUid, "trustedServerKeys", trustedServerKeys.size());

        /* 2. Find peerSign signed by one of the trusted serverKeys. */
        SignedKey verifiedPeerSign = null;
        String trustedLib = null;
        for (SignedKey ps : peerSigns) {
            String psLib = providerOf(ps);
            // Each peerSign is tried against every trusted server key of the same provider.
            for (SignedKey tsk : trustedServerKeys) {
                String tskLib = providerOf(tsk);
                if (!psLib.equalsIgnoreCase(tskLib)) {
                    Log.info("ConnectionPeer: step2 lib mismatch",
                            "psLib", psLib, "tskLib", tskLib);
                    continue;
                }
                CryptoUtils.of(tsk.getKey()).asSignPublic().toSignChecker();
                /* The signed payload is (theirUid, peerSignPublic), re-serialized
                 * with FastMeta so the byte layout matches the signer's. */
                byte[] signedBytes = serverAttestationBytes(remoteUid, ps);
                SignChecker serverCheckerForLog = CryptoUtils.of(tsk.getKey())
                        .asSignPublic().toSignChecker();
                boolean ok = serverCheckerForLog.checkSign(signedBytes,
                        CryptoUtils.of(ps.getSign()));
                Log.info("ConnectionPeer: step2 hex",
                        "serverKeyHex", HexUtils.toHexString(tsk.getKey().getData()),
                        "peerSignKeyHex", HexUtils.toHexString(
                                ((KeySignPublic) ps.getKey()).getData()),
                        "payloadHex", HexUtils.toHexString(signedBytes),
                        "signHex", HexUtils.toHexString(ps.getSign().getData()));
                Log.info("ConnectionPeer: step2 try",
                        "psLib", psLib, "tskLib", tskLib,
                        "signedBytesLen", signedBytes.length,
                        "signLen", ps.getSign().getData().length,
                        "ok", ok);
                if (ok) {
                    verifiedPeerSign = ps;
                    trustedLib = psLib;
                    break;
                }
            }
            // The first verified peerSign is used. Any later ones are not examined.
            if (verifiedPeerSign != null) break;
        }
        if (verifiedPeerSign == null) {
            throw new IllegalStateException("peer sign not signed by server");
        }
        Log.info("ConnectionPeer: chain step 2/3 OK — peer sign trusted",
                "theirUid", remoteUid, "lib", trustedLib);

        /* 3. Find peerKey signed by the trusted peerSign. */
        SignChecker peerSignChecker = CryptoUtils.of(verifiedPeerSign.getKey())
                .asSignPublic().toSignChecker();
        SignedKey verifiedPeerKey = null;
        for (SignedKey pk : peerKeys) {
            // trustedLib is non-null here, since step 2 throws otherwise. Peer keys from another
            // provider are skipped.
            if (!trustedLib.equalsIgnoreCase(providerOf(pk))) continue;
            if (peerSignChecker.checkSign(pk.getKey().getData(), CryptoUtils.of(pk.getSign()))) {
                verifiedPeerKey = pk;
                break;
            }
        }
        // Zero peer keys passes this step. If any are sent, at least one must verify.
        if (peerKeys.length > 0 && verifiedPeerKey == null) {
            throw new IllegalStateException("peer key not signed by peer sign");
        }
        Log.info("ConnectionPeer: chain step 3/3 OK — peer keys trusted",
                "theirUid", remoteUid, "peerKeys", peerKeys.length);
    }

    private static String providerOf(SignedKey sk) {
        if (sk == null || sk.getKey() == null) return "";
        return CryptoUtils.of(sk.getKey()).getProviderName();
    }

    /**
     * Serializes the server attestation
     * {@code (UUID remoteUid, KeySignPublic peerSignPublic)} via FastMeta
     * so the checked bytes match the signed ones.
     */
    private static byte[] serverAttestationBytes(UUID remoteUid, SignedKey peerSign) {
        DataInOut out = new DataInOut();
        // The order is UUID first, then the key. It must match the signer's layout byte for byte,
        // or every step-2 check fails.
        FastMeta.META_UUID.serialize(
                MetaContext.STUB, remoteUid, out);
        KeySignPublic.META.serialize(
                MetaContext.STUB,
                (KeySignPublic) peerSign.getKey(), out);
        return out.toArray();
    }

    /**
     * Is there a known connection to the given remote UUID?
     */
    boolean isConnected(UUID remoteUid) {
        return remotes.containsKey(remoteUid);
    }

    /**
     * Direct peer-to-peer sending is not supported yet; always returns
     * {@code false}, so the caller should fall back to the central relay.
     */
    boolean sendMessage(UUID remoteUid, byte[] data) {
        return false;
    }

    /**
     * Broadcasts a HELLO on every candidate port so that any of our peers
     * currently listening on any of those ports receives it.
     *
     * <p>Includes our own serverKey and peerSign (and empty peerKey) so that
     * the recipient can run the full certificate chain: {@code serverKey}
     * is checked against its root signers, {@code peerSign} is signed
     * by {@code serverKey}, and any {@code peerKeys} we sent are signed by
     * {@code peerSign}.</p>
     */
    void probeFor(UUID targetUid) {
        Log.info("ConnectionPeer.probeFor: entry",
                "targetUid", targetUid,
                "listenPort", listenPort,
                "broadcasts", broadcasts.size(),
                "closed", closed.get());
        // This covers calls before start(), after a failed start() and after close(). Nothing is
        // registered or sent in those cases.
        if (targetUid == null || broadcasts.isEmpty() || closed.get()) {
            Log.info("ConnectionPeer.probeFor: skipped",
                    "targetUid", targetUid,
                    "broadcasts", broadcasts.size(), "closed", closed.get());
            return;
        }
        short uidHash = shortHash(targetUid);
        short myHash = shortHash(client.getUid());
        SignedKey[] serverKeys = localServerKeys();
        SignedKey[] peerSigns = localPeerSigns();
        SignedKey[] peerKeys = new SignedKey[0];
        // The hash is registered before sending, so a reply arriving right away already finds its
        // UUID. A second target with the same 16-bit hash overwrites the earlier UUID.
        wantedHashes.put(uidHash, targetUid);
        Log.info("ConnectionPeer.probeFor: broadcasting hello on all ports",
                "myUid", client.getUid(), "myHash", myHash,
                "targetUid", targetUid, "targetHash", uidHash,
                "ports", broadcasts.size());
        for (FastMetaBroadcast<PeerRootApi> bc : broadcasts) {
            bc.send(PeerRootApi.META, remote -> remote.hello(
                    myHash, serverKeys, peerSigns, peerKeys,
                    new short[]{ uidHash }));
        }
        Log.info("ConnectionPeer.probeFor: hello sent", "targetHash", uidHash);
    }

    /**
     * Short 16-bit projection of a UUID for packet-size-efficient transport.
     * XOR is enough for an opaque key — we're not doing crypto here.
     */
    static short shortHash(UUID uid) {
        // A null UUID hashes to 0, the same as any UUID whose XOR has zero low bits.
        if (uid == null) return 0;
        // The low 16 bits of msb XOR lsb. For example, msb 0x1 and lsb 0x10003 XOR to 0x10002,
        // which masks to 0x0002 = 2. Masked values 0x8000..0xFFFF become negative after the cast:
        // 0xFFFF gives -1. Distinct UUIDs can share a hash.
        return (short) ((uid.getMostSignificantBits() ^ uid.getLeastSignificantBits()) & 0xFFFF);
    }

    /**
     * Collects the server signing keys we know. Walks every known server's
     * {@link ServerDescriptor} and flattens their {@code signingKeys} into a
     * single SignedKey[]. An empty array is a valid result when we don't
     * know any servers yet.
     */
    private SignedKey[] localServerKeys() {
        java.util.List<SignedKey> result = new java.util.ArrayList<>();
        for (ClientState.ServerInfo info : client.getClientState().getServerInfoAll()) {
            ServerDescriptor d = info.getDescriptor();
            if (d == null || d.getSigningKeys() == null) continue;
            for (SignedKey k : d.getSigningKeys()) {
                if (k != null) {
                    result.add(k);
                    Log.info("ConnectionPeer: localServerKey",
                            "serverId", info.getServerId(),
                            "provider", CryptoUtils.of(k.getKey()).getProviderName(),
                            "keyHex", HexUtils.toHexString(k.getKey().getData()));
                }
            }
        }
        // An empty result makes a recipient's step 1 fail, since it has no server key to anchor.
        return result.toArray(new SignedKey[0]);
    }

    /**
     * Emits one {@link SignedKey} per local credential, pairing the
     * credential's public key with its signature.
     */
    private SignedKey[] localPeerSigns() {
        // With no credentials, peerSigns is empty and any recipient's step 2 fails.
        SignedKey[] result = new SignedKey[creds.length];
        for (int i = 0; i < creds.length; i++) {
            result[i] = new SignedKey(creds[i].getPublicKey(), creds[i].getSign());
        }
        return result;
    }

    @Override
    public void close() {
        // Only the first call tears down; repeat calls return at once.
        if (!closed.compareAndSet(false, true)) {
            return;
        }
        Log.info("ConnectionPeer: closing",
                "myUid", client.getUid(),
                "listenPort", listenPort,
                "broadcasts", broadcasts.size());
        // A failure destroying one client does not stop the others or the server.
        for (FastMetaBroadcast<PeerRootApi> bc : broadcasts) {
            try {
                bc.destroy(false);
            } catch (RuntimeException ignore) {
                /* Best effort. */
            }
        }
        // Clearing makes later probeFor calls skip via the isEmpty check. The server field itself
        // is left set.
        broadcasts.clear();
        FastMetaServer<PeerRootApi> s = server;
        if (s != null) {
            try { s.destroy(false); } catch (RuntimeException ignore) { /* best effort */ }
        }
    }
}
