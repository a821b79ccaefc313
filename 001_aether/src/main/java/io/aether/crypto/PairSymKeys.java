/*
 * Holder for two symmetric keys, clientToServer and serverToClient, fixed in the constructor and
 * read through getters.
 */
package io.aether.crypto;

public class PairSymKeys {
    final AKey.Symmetric clientToServer;
    final AKey.Symmetric serverToClient;

    public PairSymKeys(final AKey.Symmetric clientToServer,
                       final AKey.Symmetric serverToClient) {
        this.clientToServer = clientToServer;
        this.serverToClient = serverToClient;
    }

    public AKey.Symmetric getClientToServer() {
        return clientToServer;
    }

    public AKey.Symmetric getServerToClient() {
        return serverToClient;
    }
}
