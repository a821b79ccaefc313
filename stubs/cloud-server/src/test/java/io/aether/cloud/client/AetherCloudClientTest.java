/*
 * Exercises a client against a CloudServer started before each test on two free loopback ports,
 * one for registration and one for work connections. Each client keeps its state in a folder named
 * after it under a JUnit temp directory. Every client passes through track, so it is destroyed
 * after the test along with the listeners, sockets and proxies gathered in closeables, and only
 * then is the server closed. The tests check the start future for success or a ClientApiException.
 * They reload saved state to see the same uid and peer identity come back, and they use log
 * notices and a counting loopback forwarder to confirm chain checks and routes. One test drives
 * the registration protocol by hand through a recording proxy and answers the proof-of-work task
 * with values that each fail the hash check.
 */
package io.aether.cloud.client;

import io.aether.api.CryptoUtils;
import io.aether.api.clientserverapi.ClientApiRegSafe;
import io.aether.api.clientserverapi.ClientApiUnsafe;
import io.aether.api.clientserverapi.Message;
import io.aether.api.clientserverapi.RegistrationRootApi;
import io.aether.api.clientserverapi.RegistrationRootApiRemote;
import io.aether.api.clientserverapi.ServerRegistrationApiRemote;
import io.aether.api.clienttypes.PeerIdentityCredentials;
import io.aether.api.common.CryptoLib;
import io.aether.api.common.PowMethod;
import io.aether.api.common.SignedKey;
import io.aether.api.common.WorkProofDTO;
import io.aether.cloud.server.CloudServer;
import io.aether.crypto.AKey;
import io.aether.crypto.CryptoEngine;
import io.aether.crypto.CryptoProviderFactory;
import io.aether.logger.Log;
import io.aether.logger.LogFilter;
import io.aether.net.fastMeta.FastMetaNet;
import io.aether.utils.Settings;
import io.aether.utils.WorkProofUtil;
import io.aether.utils.futures.AFuture;
import io.aether.utils.futures.ARFuture;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.IOException;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import static org.junit.jupiter.api.Assertions.*;

class AetherCloudClientTest {
	static {
		// Peer announcements stay on loopback.
		Settings.set(ConnectionPeer.BROADCAST_ADDRESS_SETTING, "127.0.0.1");
	}

	@TempDir
	Path dir;
	private CloudServer server;
	private int registrationPort;
	private int workPort;
	private final List<AutoCloseable> closeables = new CopyOnWriteArrayList<>();

	@BeforeEach
	void startServer() throws IOException {
		registrationPort = freePort();
		workPort = freePort();
		server = new CloudServer(registrationPort, workPort);
	}

	@AfterEach
	void stop() throws Exception {
		for (AutoCloseable c : closeables) c.close();
		server.close();
	}

	@Test
	void registersLogsInAndReloadsStateWithoutRegisteringAgain() throws Exception {
		AetherCloudClient client = client("a", WorkConnectionRouter.DIRECT);
		assertStarted(client.start());
		UUID uid = client.getUid();
		assertNotNull(uid);

		AetherCloudClient again = track(new AetherCloudClient(ClientState.load(dir.resolve("a"))));
		assertEquals(uid, again.getUid());
		assertStarted(again.start());
		assertEquals(uid, again.getUid());
	}

	@Test
	void peerIdentityIsIssuedSavedAndReturnedAgainWithoutTheServer() throws Exception {
		AetherCloudClient client = started("a");
		PeerIdentityCredentials creds = client.getPeerIdentity().get(10_000);
		assertNotNull(creds);
		client.destroy(true).waitSuccessful(10_000);
		server.close();

		AetherCloudClient reloaded = track(new AetherCloudClient(ClientState.load(dir.resolve("a"))));
		ARFuture<PeerIdentityCredentials> again = reloaded.getPeerIdentity();
		assertTrue(again.isDone());
		assertEquals(creds, again.get());
	}

	@Test
	void messageIsRelayedToTheAddressedClient() throws Exception {
		AetherCloudClient a = started("a");
		AetherCloudClient b = started("b");
		BlockingQueue<Message> received = new LinkedBlockingQueue<>();
		b.onMessage.add(received::add);
		a.sendMessage(b.getUid(), "hello".getBytes(StandardCharsets.UTF_8));
		Message m = received.poll(10, TimeUnit.SECONDS);
		assertNotNull(m);
		assertEquals(a.getUid(), m.getUid());
		assertEquals("hello", new String(m.getData(), StandardCharsets.UTF_8));
	}

	@Test
	void connectionPeersFindEachOtherAndCheckTheCertificateChain() throws Exception {
		AetherCloudClient a = started("a");
		AetherCloudClient b = started("b");
		a.getPeerIdentity().get(10_000);
		b.getPeerIdentity().get(10_000);
		CountDownLatch verified = new CountDownLatch(1);
		closeables.add(Log.addListener(new LogFilter(), n -> {
			if (n.msgContains("hello chain verified") && b.getUid().equals(n.get("theirUid"))) verified.countDown();
		}));
		a.sendMessage(b.getUid(), new byte[]{1});
		assertTrue(verified.await(10, TimeUnit.SECONDS));
	}

	@Test
	void workConnectionGoesThroughTheConfiguredRouteAndProxyOnlyWithoutRouteFails() throws Exception {
		AtomicInteger proxied = new AtomicInteger();
		int proxyPort = forwarder(workPort, proxied);
		Path config = dir.resolve("routes.properties");
		Files.writeString(config, "work." + CloudServer.SERVER_ID + ".proxy=tcp://127.0.0.1:" + proxyPort + "\n");
		AetherCloudClient routed = client("a", WorkProxyClientConfig.load(config));
		assertStarted(routed.start());
		assertTrue(proxied.get() > 0);

		AetherCloudClient noRoute = client("b",
				WorkConnectionRoutes.proxyOnly(Map.of((short) (CloudServer.SERVER_ID + 1), URI.create("tcp://127.0.0.1:1"))));
		assertStartFails(noRoute.start());
	}

	@Test
	void registrationKeyNotSignedByARootSignerIsRefused() {
		AetherCloudClient client = track(new AetherCloudClient(ClientState.create(dir.resolve("a"), UUID.randomUUID(),
				URI.create("tcp://127.0.0.1:" + registrationPort),
				CryptoUtils.of(CryptoProviderFactory.getProvider("SODIUM").createSigner().getPublicKey()))));
		assertStartFails(client.start());
	}

	@Test
	void startFailsWhenNoRegistrationServerAnswersInTime() throws Exception {
		AetherCloudClient client = track(new AetherCloudClient(ClientState.create(dir.resolve("a"), UUID.randomUUID(),
				URI.create("tcp://127.0.0.1:" + freePort()), server.getRootKey())));
		AFuture start = client.start();
		start.waitSuccessful(15_000);
		assertInstanceOf(AetherCloudClient.ClientApiException.class, start.getError());
		assertNull(client.getUid());
	}

	@Test
	void wrongWorkProofIsRefusedByTheServer() throws Exception {
		BlockingQueue<Object[]> answers = new LinkedBlockingQueue<>();
		ClientApiUnsafe recorder = (ClientApiUnsafe) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[]{ClientApiUnsafe.class}, (p, m, args) -> {
					if (m.isDefault()) return InvocationHandler.invokeDefault(p, m, args);
					answers.add(new Object[]{m.getName(), args});
					return null;
				});
		RegistrationRootApiRemote root = FastMetaNet.INSTANCE.get().makeClient(
				URI.create("tcp://127.0.0.1:" + registrationPort), ClientApiUnsafe.META, RegistrationRootApi.META, r -> recorder);
		closeables.add(() -> root.destroy(true));
		CountDownLatch dropped = new CountDownLatch(1);
		AtomicInteger writable = new AtomicInteger();
		root.getFastMetaContext().onWritable(w -> {
			if (w) writable.incrementAndGet();
			else if (writable.get() > 0) dropped.countDown();
		});
		root.getAsymmetricPublicKey(CryptoLib.SODIUM);
		SignedKey key = (SignedKey) answer(answers, "sendAsymmetricPublicKey")[0];
		CryptoEngine toServer = ((AKey) CryptoUtils.of(key.getKey())).asAsymmetricPublic().toCryptoEngine();
		ServerRegistrationApiRemote reg = root.openEnter(CryptoLib.SODIUM, r -> ClientApiRegSafe.EMPTY, toServer::encrypt, "reg");
		UUID parent = UUID.randomUUID();
		reg.requestWorkProofData(parent, PowMethod.AE_BCRYPT_CRC32);
		WorkProofDTO task = (WorkProofDTO) answer(answers, "sendWorkProofData")[1];
		int[] wrong = new int[task.getPoolSize()];
		for (int i = 0, p = 0; i < wrong.length; p++) {
			if (!WorkProofUtil.checkProofOfWorkHashList(task.getSalt(), task.getSuffix(), new int[]{p}, task.getMaxHashVal())) wrong[i++] = p;
		}
		reg.registrationDirect(task.getSalt(), task.getSuffix(), wrong, parent,
				CryptoUtils.of(CryptoProviderFactory.getProvider("SODIUM").createSymmetricKey()));
		assertTrue(dropped.await(10, TimeUnit.SECONDS));
		assertTrue(answers.stream().noneMatch(a -> a[0].equals("sendRegistrationDirect")));
	}

	@Test
	void destroyedClientCancelsAPendingPeerIdentity() {
		AetherCloudClient client = client("a", WorkConnectionRouter.DIRECT);
		ARFuture<PeerIdentityCredentials> pending = client.getPeerIdentity();
		assertFalse(pending.isFinalStatus());
		client.destroy(true);
		assertTrue(pending.isError());
		assertInstanceOf(CancellationException.class, pending.getError());
	}

	private AetherCloudClient client(String name, WorkConnectionRouter router) {
		return track(new AetherCloudClient(ClientState.create(dir.resolve(name), UUID.randomUUID(),
				URI.create("tcp://127.0.0.1:" + registrationPort), server.getRootKey()), router));
	}

	private AetherCloudClient started(String name) {
		AetherCloudClient c = client(name, WorkConnectionRouter.DIRECT);
		assertStarted(c.start());
		return c;
	}

	private static void assertStarted(AFuture start) {
		start.waitSuccessful(10_000);
		assertTrue(start.isDone(), () -> String.valueOf(start.getError()));
	}

	private static void assertStartFails(AFuture start) {
		start.waitSuccessful(10_000);
		assertInstanceOf(AetherCloudClient.ClientApiException.class, start.getError());
	}

	private AetherCloudClient track(AetherCloudClient c) {
		closeables.add(() -> c.destroy(true).waitSuccessful(10_000));
		return c;
	}

	private static Object[] answer(BlockingQueue<Object[]> answers, String name) throws InterruptedException {
		for (;;) {
			Object[] a = answers.poll(10, TimeUnit.SECONDS);
			assertNotNull(a, name);
			if (a[0].equals(name)) return (Object[]) a[1];
		}
	}

	private static int freePort() throws IOException {
		try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			return s.getLocalPort();
		}
	}

	/** A loopback TCP proxy to {@code targetPort}, counting its connections. */
	private int forwarder(int targetPort, AtomicInteger connections) throws IOException {
		ServerSocket listener = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
		closeables.add(listener);
		Thread.ofVirtual().start(() -> {
			while (!listener.isClosed()) {
				try {
					Socket in = listener.accept();
					Socket out = new Socket();
					out.connect(new InetSocketAddress(InetAddress.getLoopbackAddress(), targetPort));
					connections.incrementAndGet();
					closeables.add(in);
					closeables.add(out);
					Thread.ofVirtual().start(() -> pipe(in, out));
					Thread.ofVirtual().start(() -> pipe(out, in));
				} catch (IOException e) {
					return;
				}
			}
		});
		return listener.getLocalPort();
	}

	private static void pipe(Socket from, Socket to) {
		try {
			from.getInputStream().transferTo(to.getOutputStream());
		} catch (IOException ignored) {
		}
	}
}
