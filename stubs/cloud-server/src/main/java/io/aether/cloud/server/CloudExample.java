package io.aether.cloud.server;

import io.aether.cloud.client.AetherCloudClient;
import io.aether.cloud.client.ClientState;
import io.aether.utils.Settings;
import io.aether.utils.futures.AFuture;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * The README example: the stand-in cloud server on free loopback ports and two new clients that
 * take its root key as root signer. Each gets its UID, Alice issues her peer identity and sends a
 * message to Bob, who prints it.
 */
public final class CloudExample {
	public static void main(String[] args) throws Exception {
		// Peer announcements go to loopback only, not to the LAN broadcast address.
		Settings.set("aether.peer.broadcastAddress", "127.0.0.1");
		int registrationPort = freePort();
		try (CloudServer server = new CloudServer(registrationPort, freePort())) {
			Path dir = Files.createTempDirectory("aether-example");
			URI registration = URI.create("tcp://127.0.0.1:" + registrationPort);
			UUID parent = UUID.randomUUID();
			AetherCloudClient alice = new AetherCloudClient(ClientState.create(dir.resolve("alice"), parent, registration, server.getRootKey()));
			AetherCloudClient bob = new AetherCloudClient(ClientState.create(dir.resolve("bob"), parent, registration, server.getRootKey()));
			await(alice.start());
			await(bob.start());
			System.out.println("Alice's UID: " + alice.getUid());
			System.out.println("Bob's UID:   " + bob.getUid());

			alice.getPeerIdentity().get(10_000);
			System.out.println("Alice's peer identity is issued");

			CountDownLatch received = new CountDownLatch(1);
			bob.onMessage.add(m -> {
				System.out.println("Bob received from " + m.getUid() + ": " + new String(m.getData(), StandardCharsets.UTF_8));
				received.countDown();
			});
			alice.sendMessage(bob.getUid(), "Hello, Bob!".getBytes(StandardCharsets.UTF_8));
			if (!received.await(10, TimeUnit.SECONDS)) throw new IllegalStateException("No message arrived");
			alice.destroy(true).waitSuccessful(10_000);
			bob.destroy(true).waitSuccessful(10_000);
		}
	}

	private static void await(AFuture start) {
		start.waitSuccessful(10_000);
		if (!start.isDone()) throw new IllegalStateException("Client did not start", start.getError());
	}

	private static int freePort() throws IOException {
		try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			return s.getLocalPort();
		}
	}
}
