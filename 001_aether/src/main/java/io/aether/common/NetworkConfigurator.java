/*
 * Supplies named Protocol instances, one for the server side and one for a client connecting to a
 * given URI.
 */
package io.aether.common;

import java.net.URI;

public interface NetworkConfigurator {

    Protocol initConnectionServer();

    Protocol initConnectionClient(URI url);

    String getName();
}
