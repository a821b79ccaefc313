/*
 * Running server handle: ready and stop futures, plus the per-connection contexts from handlers.
 */
package io.aether.net.fastMeta;

import io.aether.utils.futures.AFuture;
import io.aether.utils.interfaces.Destroyable;

public interface FastMetaServer<LT> extends Destroyable {

    AFuture ready();

    AFuture stop();

    Iterable<MetaContext> handlers();

}
