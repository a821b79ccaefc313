/*
 * Transport factory contract that creates client contexts, servers and optional broadcast clients
 * from a URI and a local API description. A process-wide implementation is published through
 * INSTANCE.
 */
package io.aether.net.fastMeta;

import io.aether.utils.interfaces.AFunction;

import java.net.URI;
import java.util.concurrent.atomic.AtomicReference;

public interface FastMetaNet {

    /**
     * Holds null until some transport sets it.
     */
    AtomicReference<FastMetaNet> INSTANCE = new AtomicReference<>();

    default <LT, RT extends RemoteApi> RT makeClient(URI uri,
                                                     FastMetaApi<LT, ?> localApiMeta,
                                                     FastMetaApi<?, RT> remoteApiMeta,
                                                     AFunction<RT, LT> contextFactory) {
        // Calls makeRemote twice. The first call is on the new context, so contextFactory can
        // build the local API around a remote proxy. The second is on the returned context and
        // gives the value handed back.
        return makeClient(uri, localApiMeta, (cc) -> contextFactory.apply(cc.makeRemote(remoteApiMeta)))
                .makeRemote(remoteApiMeta);
    }

    <LT> MetaContext makeClient(URI uri,
                                FastMetaApi<LT, ?> localApiMeta,
                                AFunction<MetaContext, LT> contextConfigurator);

    <LT> FastMetaServer<LT> makeServer(URI uri,
                                       FastMetaApi<LT, ?> localApiMeta,
                                       AFunction<MetaContext, LT> contextConfigurator);

    /**
     * Creates a client endpoint for one-to-many remote method broadcast.
     * Unsupported unless the transport overrides it.
     */
    default <LT> FastMetaBroadcast<LT> makeBroadcastClient(URI broadcastUri,
                                                           FastMetaApi<LT, ?> localApiMeta,
                                                           AFunction<MetaContext, LT> contextConfigurator) {
        throw new UnsupportedOperationException("Broadcast client is not supported by this transport");
    }


}
