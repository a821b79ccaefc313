/*
 * Tests the generated client/server API end to end without a network. Two MetaContextBase objects
 * stand for client and server. Remote proxies queue calls in one context, and after flush its
 * remoteDataToArray bytes are fed to makeLocal, which replays them onto the other side's local
 * implementation. recorder builds those implementations as logging proxies, so the tests compare
 * call logs. Other tests check that an unknown command id and an oversized element count drop the
 * connection, and that a repeated group is still found.
 */
package io.aether.api.clientserverapi;

import io.aether.net.fastMeta.FastMeta;
import io.aether.net.fastMeta.MetaContextBase;
import io.aether.net.fastMeta.SecurityConnectionDropException;
import io.aether.net.fastMeta.SerializerPackNumber;
import io.aether.utils.dataio.DataInOut;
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

public class ClientServerApiTest {
    /**
     * A local implementation that logs each call as name+arguments; calls named in {@code on} log
     * only their name and run the given action instead.
     */
    public static <T> T recorder(Class<T> api, List<String> log, Map<String, Consumer<Object[]>> on) {
        // Default interface methods run their own body. Object methods get identity equals and
        // hashCode, and the interface's simple name for anything else. Every API call returns
        // null, so methods with a return value yield null.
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
                // args is null for a method with no arguments, so an empty array stands in.
                // deepToString prints nested arrays, giving for example probePacket[1, 2, [9]].
                log.add(m.getName() + Arrays.deepToString(args == null ? new Object[0] : args));
            }
            return null;
        }));
    }

    @Test
    void remoteCallsArriveOnLocalImplementation() {
        UUID uid = UUID.randomUUID();
        List<String> serverLog = new ArrayList<>();
        List<String> clientLog = new ArrayList<>();
        MetaContextBase clientCtx = new MetaContextBase();
        MetaContextBase serverCtx = new MetaContextBase();

        // Server: the login stream opens a nested AuthorizedApi whose replies go back inside
        // ClientApiUnsafe.sendSafeApiData.
        ClientApiUnsafeRemote toClient = serverCtx.makeRemote(ClientApiUnsafe.META);
        // Server replies go through toClient, so they reach the client only after serverCtx is
        // flushed further down.
        serverCtx.localApi = recorder(LoginApi.class, serverLog, Map.of(
                "getTimeUTC", a -> toClient.sendCurrentTimeUtc(42),
                "loginByUID", a -> LoginStream.V0.in(((LoginStream) a[1]).asIn(),
                                safe -> recorder(AuthorizedApi.class, serverLog, Map.of("ping", x -> safe.sendPingAck())), a[0])
                        .onFlushData(d -> toClient.sendSafeApiData(LoginClientStream.Out.send(d)))
                        .accept()));

        // Client
        clientCtx.localApi = recorder(ClientApiUnsafe.class, clientLog, Map.of(
                "sendSafeApiData", a -> LoginClientStream.V0.in(((LoginClientStream) a[0]).asIn(), c -> null, "session").accept()));
        LoginApiRemote login = clientCtx.makeRemote(LoginApi.META);
        login.getTimeUTC();
        // The returned remote is for the nested AuthorizedApi. Calls on it travel inside
        // loginByUID, which is why the server log lists them after loginByUID.
        AuthorizedApiRemote auth = login.openLoginByUID(uid, r -> recorder(ClientApiSafe.class, clientLog, Map.of()), d -> d, "session");
        auth.ping(5, 7);
        auth.resolveClouds(new UUID[]{uid});
        auth.probePacket(1, 2, new byte[]{9});
        // The client's queued calls are flushed before their bytes are handed to the server
        // context.
        clientCtx.flush();

        LoginApi.META.makeLocal(serverCtx, new DataInOutStatic(clientCtx.remoteDataToArray()));
        assertEquals(List.of("getTimeUTC", "loginByUID", "ping", "resolveClouds[[" + uid + "]]", "probePacket[1, 2, [9]]"), serverLog);

        serverCtx.flush();
        ClientApiUnsafe.META.makeLocal(clientCtx, new DataInOutStatic(serverCtx.remoteDataToArray()));
        // sendPingAck is logged after sendSafeApiData because it arrives inside that call's nested
        // stream.
        assertEquals(List.of("sendCurrentTimeUtc[42]", "sendSafeApiData", "sendPingAck[]"), clientLog);
    }

    @Test
    void unknownCommandIdDropsConnection() {
        MetaContextBase ctx = new MetaContextBase();
        ctx.localApi = recorder(LoginApi.class, new ArrayList<>(), Map.of());
        // 99 is not a LoginApi command, so replaying a one-byte stream holding it must throw
        // rather than skip it.
        assertFalse(LoginApi.META.isValidCommand(99));
        assertThrows(SecurityConnectionDropException.class,
                () -> LoginApi.META.makeLocal(ctx, new DataInOutStatic(new byte[]{99})));
    }

    @Test
    void repeatedGroupIsFound() {
        UUID g = UUID.randomUUID();
        // The same UUID appears twice in the groups array and must still be reported as contained.
        assertTrue(new AuthorizedApiAddAccessGroupsToClientArguments(UUID.randomUUID(), new UUID[]{g, g}).groupsContains(g));
    }

    /** A group count far beyond the bytes that follow drops the connection instead of allocating. */
    @Test
    void hugeElementCountDropsTheConnection() {
        MetaContextBase ctx = new MetaContextBase();
        DataInOut out = new DataInOut();
        // A valid UUID comes first, so decoding fails on the group count and not earlier.
        FastMeta.META_UUID.serialize(ctx, UUID.randomUUID(), out);
        // Integer.MAX_VALUE: an array sized from it fails on any heap, where 1 << 30 may fit.
        SerializerPackNumber.INSTANCE.put(out, Integer.MAX_VALUE);
        DataInOutStatic in = new DataInOutStatic(out.toArray());
        // Caught as Throwable so that an OutOfMemoryError fails this test rather than the test JVM.
        Throwable t = assertThrows(Throwable.class, () -> ClientApiSafeAddAccessGroupsToClientArguments.META.deserialize(ctx, in));
        assertInstanceOf(SecurityConnectionDropException.class, t);
    }
}
