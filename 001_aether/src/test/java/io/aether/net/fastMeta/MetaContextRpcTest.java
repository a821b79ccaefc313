package io.aether.net.fastMeta;

import io.aether.api.peerapi.PeerAuthorizedApi;
import io.aether.api.peerapi.PeerRootApi;
import io.aether.api.peerapi.PeerRootApiRemote;
import io.aether.api.peerapi.PeerSessionStream;
import io.aether.utils.BufferPool;
import io.aether.utils.Destroyer;
import io.aether.utils.dataio.DataInOutStatic;
import org.junit.jupiter.api.Test;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import static org.junit.jupiter.api.Assertions.*;

class MetaContextRpcTest {

    /**
     * A local API that queues each call as name+arguments; enter(stream) instead opens the
     * stream's nested context with the given authorized API.
     */
    static <T> T recorder(Class<T> api, BlockingQueue<String> log, PeerAuthorizedApi inner) {
        return api.cast(Proxy.newProxyInstance(api.getClassLoader(), new Class<?>[]{api}, (p, m, args) -> {
            if (m.isDefault()) return InvocationHandler.invokeDefault(p, m, args);
            if (m.getDeclaringClass() == Object.class) return m.getName().equals("equals") ? p == args[0] : 0;
            if (m.getName().equals("enter")) {
                ((PeerSessionStream) args[0]).asIn().keys(ctx -> inner, "session").accept();
            } else {
                log.add(m.getName() + Arrays.deepToString(args));
            }
            return null;
        }));
    }

    /**
     * Calls on a remote proxy are batched in an AutoFlushContext, flushed by its timer and turned
     * back into the same calls on the local API of the receiving context; calls made in a nested
     * context (findContext) travel inside a stream argument and reach the nested local API.
     */
    @Test
    void remoteCallsReachLocalApi() throws Exception {
        BlockingQueue<String> log = new LinkedBlockingQueue<>();
        PooledAutoFlushContext server = new PooledAutoFlushContext(new Destroyer("test"), new BufferPool(1024));
        server.setLocalApi(recorder(PeerRootApi.class, log, recorder(PeerAuthorizedApi.class, log, null)));
        AutoFlushContext client = new AutoFlushContext();
        client.onFlushData(d -> PeerRootApi.META.makeLocal(server, new DataInOutStatic(d)));

        PeerRootApiRemote remote = client.makeRemote(PeerRootApi.META);
        remote.nonce(42);
        assertEquals("nonce[42]", log.poll(5, TimeUnit.SECONDS));

        remote.openEnter(r -> recorder(PeerAuthorizedApi.class, new LinkedBlockingQueue<>(), null), d -> d, "session").sendMessage(new byte[]{1, 2});
        assertEquals("sendMessage[[1, 2]]", log.poll(5, TimeUnit.SECONDS));
    }

    @Test
    void unknownCommandIdDropsTheConnection() {
        MetaContextBase ctx = new MetaContextBase();
        ctx.setLocalApi(recorder(PeerRootApi.class, new LinkedBlockingQueue<>(), null));
        assertFalse(PeerRootApi.META.isValidCommand(99));
        assertThrows(SecurityConnectionDropException.class,
                () -> PeerRootApi.META.makeLocal(ctx, new DataInOutStatic(new byte[]{99})));
    }
}
