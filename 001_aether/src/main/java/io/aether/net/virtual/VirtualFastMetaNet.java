/*
 * Builds FastMeta servers, reconnecting clients and broadcast clients that run on virtual threads,
 * and registers itself as the shared FastMetaNet instance. Registration happens when the class is
 * loaded. Each factory method returns a new object for the given URI, API description and context
 * callback.
 */
package io.aether.net.virtual;

import io.aether.net.fastMeta.FastMetaApi;
import io.aether.net.fastMeta.FastMetaBroadcast;
import io.aether.net.fastMeta.FastMetaNet;
import io.aether.net.fastMeta.FastMetaServer;
import io.aether.net.fastMeta.MetaContext;
import io.aether.utils.interfaces.AFunction;

import java.net.URI;

public class VirtualFastMetaNet implements FastMetaNet {
    static {
        // Runs once, during class initialization, and replaces whatever instance was set before.
        FastMetaNet.INSTANCE.set(new VirtualFastMetaNet());
    }

    @Override
    public <LT> FastMetaServer<LT> makeServer(URI uri, FastMetaApi<LT, ?> localApiMeta, AFunction<MetaContext, LT> contextConfigurator) {
        return new VirtualFastMetaServer<>(uri, localApiMeta, contextConfigurator);
    }

    @Override
    public <LT> MetaContext makeClient(URI uri, FastMetaApi<LT, ?> localApiMeta, AFunction<MetaContext, LT> context) {
        // The client starts its connection thread in its constructor, so the returned context
        // begins connecting immediately.
        return new VirtualFastMetaClient<>(localApiMeta, uri, context);
    }

    @Override
    public <LT> FastMetaBroadcast<LT> makeBroadcastClient(URI uri, FastMetaApi<LT, ?> localApiMeta, AFunction<MetaContext, LT> contextConfigurator) {
        return new VirtualFastMetaBroadcast<>(uri, localApiMeta, contextConfigurator);
    }
}
