/*
 * Checks the LoginApi and ServerApiByUid metas end to end on in-memory FastApiContexts. Calls on
 * remote proxies are encoded, then decoded onto recorder or hand-written local APIs. Replies
 * decoded back on the client settle the caller's futures. A second test expects a failed local
 * future to come back to the caller as an error.
 */
package io.aether.api.clientserverregapi;

import io.aether.net.fastMeta.FastApiContext;
import io.aether.utils.futures.AFuture;
import io.aether.utils.futures.ARFuture;
import org.junit.jupiter.api.Test;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import static org.junit.jupiter.api.Assertions.*;

class ClientServerRegApiTest {

    /** A local implementation recording each call as "name [args]" and answering from replies. */
    @SuppressWarnings("unchecked")
    static <T> T recorder(Class<T> api, List<String> got, Map<String, Object> replies) {
        // Each call is logged with deepToString, so array arguments show their elements. A
        // no-argument call gets a null argument array and logs as "name null". A method missing
        // from replies returns null.
        return (T) Proxy.newProxyInstance(api.getClassLoader(), new Class<?>[]{api}, (p, m, a) -> {
            got.add(m.getName() + " " + Arrays.deepToString(a));
            return replies.get(m.getName());
        });
    }

    @Test
    void callsArriveOnLocalApisAndRepliesSettleFutures() {
        // streamCtx is a separate context for the calls packed inside the login stream, apart from
        // the client's own outgoing data.
        FastApiContext client = new FastApiContext(), server = new FastApiContext(), streamCtx = new FastApiContext();
        List<String> got = new ArrayList<>();
        UUID uid = UUID.randomUUID();
        AuthorizedApi authorized = recorder(AuthorizedApi.class, got, Map.of());
        // As a server does: the login stream's AuthorizedApi calls run on the authorized API.
        LoginApi login = new LoginApi() {
            public ARFuture<Long> getTimeUTC() {
                return ARFuture.of(1234L);
            }

            public void loginByUID(UUID u, LoginStream data) {
                got.add("loginByUID " + u);
                // The identity converter matches the one the client used when building the stream,
                // so the packed calls decode unchanged onto authorized.
                data.accept(server, b -> b, authorized);
            }

            public void loginByAlias(UUID alias, LoginStream data) {
            }
        };
        LoginApiRemote toLogin = LoginApi.META.makeRemote(client);
        ARFuture<Long> time = toLogin.getTimeUTC();
        // The AuthorizedApi calls made in this lambda are written into the stream and carried
        // inside loginByUID. They appear in got only after loginByUID is logged.
        toLogin.loginByUID(uid, new LoginStream(streamCtx, b -> b, a -> {
            a.backId((byte) 2);
            a.resolverClouds(new UUID[]{uid});
        }));
        // The server decodes first and writes the getTimeUTC reply. The next line decodes that
        // reply on the client, which settles time.
        LoginApi.META.makeLocal(server, client.remoteDataToArray(), login);
        LoginApi.META.makeLocal(client, server.remoteDataToArray(), login);

        ServerApiByUid byUid = recorder(ServerApiByUid.class, got, Map.of("getBalance", ARFuture.of(77L), "setParent", AFuture.completed()));
        ServerApiByUidRemote toByUid = ServerApiByUid.META.makeRemote(client);
        ARFuture<Long> balance = toByUid.getBalance();
        AFuture parentSet = toByUid.setParent(uid);
        ServerApiByUid.META.makeLocal(server, client.remoteDataToArray(), byUid);
        ServerApiByUid.META.makeLocal(client, server.remoteDataToArray(), byUid);

        // The expected order: loginByUID is logged before the calls packed in its stream run, and
        // getBalance has no arguments, hence "null".
        assertEquals(List.of("loginByUID " + uid, "backId [2]", "resolverClouds [[" + uid + "]]", "getBalance null", "setParent [" + uid + "]"), got);
        assertEquals(1234L, time.getNow());
        assertEquals(77L, balance.getNow());
        assertTrue(parentSet.isDone());
    }

    @Test
    void failedResultSendsAnErrorReply() {
        FastApiContext client = new FastApiContext(), server = new FastApiContext();
        LoginApi login = new LoginApi() {
            public ARFuture<Long> getTimeUTC() {
                // A future that is already failed makes the server send an error reply instead of
                // a result.
                return ARFuture.ofThrow(new IllegalStateException("no clock"));
            }

            public void loginByUID(UUID u, LoginStream data) {
            }

            public void loginByAlias(UUID alias, LoginStream data) {
            }
        };
        ARFuture<Long> time = LoginApi.META.makeRemote(client).getTimeUTC();
        LoginApi.META.makeLocal(server, client.remoteDataToArray(), login);
        LoginApi.META.makeLocal(client, server.remoteDataToArray(), login);
        // The client decodes the error reply, so its future ends in error rather than staying
        // open.
        assertTrue(time.isError());
    }
}
