/*
 * Round-trips chat calls through two MetaContextBase objects with no network between them. The
 * client's calls are encoded into its context and decoded onto the server's local API. The
 * server's replies go into the server's context and are decoded back onto the client's local API,
 * and the test expects every reply in call order.
 */
package io.aether.api.chatdsl;

import io.aether.net.fastMeta.MetaContextBase;
import io.aether.utils.dataio.DataInOutStatic;
import org.junit.jupiter.api.Test;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import static org.junit.jupiter.api.Assertions.*;

class ChatApiTest {

    @Test
    void chatCallsRoundTrip() {
        UUID bob = UUID.randomUUID();
        MetaContextBase clientCtx = new MetaContextBase();
        MetaContextBase serverCtx = new MetaContextBase();
        // toClient is made from serverCtx, so the server's replies queue in serverCtx's outgoing
        // data until they are read on the client side.
        ServiceClientApiRemote toClient = serverCtx.makeRemote(ServiceClientApi.META);
        // The server answers a registration with the new user and a message with its echo.
        serverCtx.localApi = new ServiceServerApi() {
            @Override
            public void registration(String name) {
                toClient.addNewUsers(new UserDescriptor[]{new UserDescriptor(bob, name)});
            }

            @Override
            public void sendMessage(String msg) {
                toClient.newMessages(new MessageDescriptor[]{new MessageDescriptor(bob, msg), new MessageDescriptor(bob, msg + "!")});
            }
        };
        List<Object> got = new ArrayList<>();
        clientCtx.localApi = new ServiceClientApi() {
            @Override
            public void addNewUsers(UserDescriptor[] users) {
                got.addAll(List.of(users));
            }

            @Override
            public void newMessages(MessageDescriptor[] messages) {
                got.addAll(List.of(messages));
            }
        };
        ServiceServerApiRemote toServer = clientCtx.makeRemote(ServiceServerApi.META);
        toServer.registration("bob");
        toServer.sendMessage("hi");
        // The server must decode first: its handlers write the replies that the next line hands to
        // the client. With the lines swapped, got would stay empty.
        ServiceServerApi.META.makeLocal(serverCtx, new DataInOutStatic(clientCtx.remoteDataToArray()));
        ServiceClientApi.META.makeLocal(clientCtx, new DataInOutStatic(serverCtx.remoteDataToArray()));
        // One registration gives one user and one message gives two echoes, so three items arrive
        // in this order.
        assertEquals(List.of(new UserDescriptor(bob, "bob"), new MessageDescriptor(bob, "hi"), new MessageDescriptor(bob, "hi!")), got);
    }
}
