package io.aether.net.virtual;

import io.aether.utils.Settings;

import java.io.File;
import java.net.URI;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * TLS for the wss server. The key store (any type the JDK reads, e.g. PKCS12 made by keytool) and
 * its password come from the settings "aether.ssl.keyStore" and "aether.ssl.keyStorePassword"
 * (aether.config, a system property or the environment).
 */
final class VirtualSslManager {
    static final String KEY_STORE = "aether.ssl.keyStore";
    static final String KEY_STORE_PASSWORD = "aether.ssl.keyStorePassword";

    private VirtualSslManager() {
    }

    static SSLContext buildSslContext(URI uri) throws Exception {
        String path = Settings.getString(KEY_STORE);
        if (path == null) {
            throw new IllegalStateException("No key store for " + uri + ": set " + KEY_STORE);
        }
        String pw = Settings.getString(KEY_STORE_PASSWORD);
        char[] password = pw == null ? new char[0] : pw.toCharArray();
        KeyStore keyStore = KeyStore.getInstance(new File(path), password);
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keyStore, password);
        SSLContext sslCtx = SSLContext.getInstance("TLS");
        sslCtx.init(kmf.getKeyManagers(), null, null);
        return sslCtx;
    }
}
