package io.aether.api.peerapi;

import io.aether.api.common.SignedKey;
import io.aether.net.fastMeta.MetaContextBase;
import io.aether.utils.dataio.DataInOutStatic;
import org.junit.jupiter.api.Test;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Consumer;

import static org.junit.jupiter.api.Assertions.*;

class PeerApiTest {
    /**
     * A local implementation that logs each call as name+arguments; calls named in {@code on} log
     * only their name and run the given action instead.
     */
    static <T> T recorder(Class<T> api, List<String> log, Map<String, Consumer<Object[]>> on) {
        return api.cast(Proxy.newProxyInstance(api.getClassLoader(), new Class<?>[]{api}, (p, m, args) -> {
            if (m.isDefault()) return InvocationHandler.invokeDefault(p, m, args);
            if (m.getDeclaringClass() == Object.class) {
                return m.getName().equals("equals") ? p == args[0] : m.getName().equals("hashCode") ? System.identityHashCode(p) : api.getSimpleName();
            }
            Consumer<Object[]> action = on.get(m.getName());
            if (action != null) {
                log.add(m.getName());
                action.accept(args);
            } else {
                log.add(m.getName() + Arrays.deepToString(args == null ? new Object[0] : args));
            }
            return null;
        }));
    }

    @Test
    void peerCallsArriveOnLocalImplementationAndReplyReturns() {
        UUID uid = UUID.randomUUID();
        List<String> aLog = new ArrayList<>();
        List<String> bLog = new ArrayList<>();
        MetaContextBase ctxA = new MetaContextBase();
        MetaContextBase ctxB = new MetaContextBase();

        // Peer B answers requestUid inside the session, and the session data goes back as enter.
        PeerRootApiRemote rootA = ctxB.makeRemote(PeerRootApi.META);
        ctxB.localApi = recorder(PeerRootApi.class, bLog, Map.of(
                "enter", a -> PeerSessionStream.V0.in(((PeerSessionStream) a[0]).asIn(),
                                r -> recorder(PeerAuthorizedApi.class, bLog, Map.of("requestUid", x -> r.sentUid())), "peer")
                        .onFlushData(d -> rootA.enter(PeerSessionStream.Out.send(d)))
                        .accept()));
        ctxA.localApi = recorder(PeerRootApi.class, aLog, Map.of(
                "enter", a -> PeerSessionStream.V0.in(((PeerSessionStream) a[0]).asIn(), r -> null, "peer").accept()));

        PeerRootApiRemote rootB = ctxA.makeRemote(PeerRootApi.META);
        rootB.nonce(77);
        rootB.hello((short) 3, new SignedKey[0], new SignedKey[0], new SignedKey[0], new short[]{1, 2});
        PeerAuthorizedApiRemote session = rootB.openEnter(r -> recorder(PeerAuthorizedApi.class, aLog, Map.of()), d -> d, "peer");
        session.sendMessage(new byte[]{1, 2});
        session.toServer(uid, (short) 4, new byte[]{5});
        session.requestUid();
        ctxA.flush();

        PeerRootApi.META.makeLocal(ctxB, new DataInOutStatic(ctxA.remoteDataToArray()));
        assertEquals(List.of("nonce[77]", "hello[3, [], [], [], [1, 2]]", "enter",
                "sendMessage[[1, 2]]", "toServer[" + uid + ", 4, [5]]", "requestUid"), bLog);
        ctxB.flush();
        PeerRootApi.META.makeLocal(ctxA, new DataInOutStatic(ctxB.remoteDataToArray()));
        assertEquals(List.of("enter", "sentUid[]"), aLog);
    }
}
