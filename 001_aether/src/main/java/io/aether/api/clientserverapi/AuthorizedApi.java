/*
 * Defines the set of commands an authorized peer can send, and the codec that carries them over a
 * byte stream. On the receiving side, META.makeLocal reads a one-byte prefix for each command and
 * then that command's fields in a fixed order. It wraps the fields in an arguments object and
 * calls the local AuthorizedApi between the context's before and after notifications. On the
 * sending side, makeRemote returns a proxy whose methods write the same prefix and fields into a
 * fresh buffer and hand it to the context as a lazy packet. Each proxy method and its makeLocal
 * case must therefore agree byte for byte. The default overloads at the end unwrap those arguments
 * objects into the flat-parameter methods.
 */
package io.aether.api.clientserverapi;

import io.aether.api.common.AccessCheckPair;
import io.aether.api.common.AppliedConfig;
import io.aether.api.common.KeySignPublic;
import io.aether.net.fastMeta.BytesConverter;
import io.aether.net.fastMeta.DeserializerPackNumber;
import io.aether.net.fastMeta.FastMeta;
import io.aether.net.fastMeta.FastMetaApi;
import io.aether.net.fastMeta.LazyPacket;
import io.aether.net.fastMeta.MetaContext;
import io.aether.net.fastMeta.SecurityConnectionDropException;
import io.aether.net.fastMeta.SerializerPackNumber;
import io.aether.utils.dataio.DataIn;
import io.aether.utils.dataio.DataInOut;
import io.aether.utils.dataio.DataOut;
import io.aether.utils.interfaces.AFunction;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

/**
 * Implementations of this interface receive decoded commands. The proxy from makeRemote implements
 * it too, so the same method call either runs locally or is encoded and sent, depending on which
 * object it is made on. Each command has an abstract flat-parameter method and a default overload
 * that takes the matching arguments object.
 */
public interface AuthorizedApi {

    /**
     * Codec shared by both directions. makeLocal decodes into a local implementation, makeRemote
     * encodes from a proxy, and isValidCommand reports which prefixes makeLocal accepts. The
     * prefix numbers in this object are the wire identity of each command. Renumbering one on only
     * the sending or only the receiving side makes the peer dispatch to a different method or drop
     * the connection.
     */
    FastMetaApi<AuthorizedApi, AuthorizedApiRemote> META = new FastMetaApi<AuthorizedApi, AuthorizedApiRemote>() {
        // Reads an element count for arrays, byte blocks and strings. It rejects any count that
        // could not fit in the bytes still unread, so a hostile or corrupted length cannot make
        // the decoder allocate a huge array. The check allows at least one byte per element.
        // Multi-byte elements such as UUIDs or shorts are not bounded more tightly here.
        private int readCount(DataIn in) {
            // Counts are written with SerializerPackNumber on the sending side, so they must be
            // read back with the matching packed-number deserializer and not as a fixed-width int.
            // The decoded Number is narrowed with intValue before it is checked.
            int size = DeserializerPackNumber.INSTANCE.put(in).intValue();
            // Worked case: with 10 unread bytes, a count of 10 passes and a count of 11 or -1
            // throws. A count of 0 always passes, even with nothing left to read, and yields an
            // empty array. The exception type signals that the connection should be dropped rather
            // than the bad command skipped.
            if (size < 0 || size > in.getSizeForRead()) {
                throw new SecurityConnectionDropException("Invalid element count: " + size);
            }
            return size;
        }

        // Decodes every command in the input and dispatches each one to the context's local API.
        // One call may handle several commands packed back to back. It stops when the input runs
        // dry, when a prefix is unknown, or when the context reports a switch to another API.
        @Override
        public void makeLocal(MetaContext context, DataIn in) {
            // The local API object is fetched once per call and reused for every command in this
            // input. The cast assumes the context was set up with an AuthorizedApi as its local
            // API.
            AuthorizedApi api = (AuthorizedApi) context.getLocalApi();
            // The loop has no separate length or terminator for each command. Each case must
            // consume exactly its own fields, or the next iteration will read a field byte as a
            // prefix.
            while (in.isReadable()) {
                // This single byte selects the command. The numbers match the writeByte values
                // used by the proxy methods in makeRemote, for example 3 for backId and 50 for
                // requestSignedUid.
                byte prefix = in.readByte();
                switch (prefix) {
                    // Prefix 3 carries one fixed-width short and nothing else. This pairs with the
                    // proxy's backId, which writes writeByte(3) followed by writeShort(id).
                    case 3: {
                        short id = in.readShort();
                        AuthorizedApiBackIdArguments arguments = new AuthorizedApiBackIdArguments(id);
                        // The names and values arrays run in parallel and list the fields in wire
                        // order. The context receives them in both notifications around the call,
                        // and every case builds them the same way.
                        String[] argsNames = new String[]{"id"};
                        Object[] argsValues = new Object[]{id};
                        // The before notification happens after all fields are decoded but before
                        // the implementation runs. A decoding failure in any field therefore means
                        // neither the notification nor the call happens for that command.
                        context.invokeLocalMethodBefore("backId", argsNames, argsValues);

                        // Calls the overload that takes the arguments object. Its default forwards
                        // to backId(short), so an implementation may override either form. If it
                        // overrides only the flat one, it receives the unwrapped value.
                        api.backId(arguments);

                        // The after notification passes null where a result would go, since every
                        // command here returns void. It runs only if the call returned normally;
                        // an exception from the implementation propagates out of makeLocal.
                        context.invokeLocalMethodAfter("backId", null, argsNames, argsValues);
                        break;
                    }
                    // Prefix 4 reads two longs: nextConnectMsDuration first, then rxWindowMs. The
                    // proxy's ping writes them in that same order, so swapping either side
                    // silently exchanges the two values.
                    case 4: {
                        long nextConnectMsDuration = in.readLong();
                        long rxWindowMs = in.readLong();
                        AuthorizedApiPingArguments arguments = new AuthorizedApiPingArguments(nextConnectMsDuration, rxWindowMs);
                        String[] argsNames = new String[]{"nextConnectMsDuration", "rxWindowMs"};
                        Object[] argsValues = new Object[]{nextConnectMsDuration, rxWindowMs};
                        context.invokeLocalMethodBefore("ping", argsNames, argsValues);

                        api.ping(arguments);

                        context.invokeLocalMethodAfter("ping", null, argsNames, argsValues);
                        break;
                    }
                    case 5: {
                        // Prefix 5 reads a UUID through FastMeta.META_UUID, then a ClientApiStream
                        // through its own META. How many bytes the stream takes is decided by that
                        // codec, not here.
                        UUID uid = FastMeta.META_UUID.deserialize(context, in);
                        ClientApiStream stream = ClientApiStream.META.deserialize(context, in);
                        AuthorizedApiClientArguments arguments = new AuthorizedApiClientArguments(uid, stream);
                        String[] argsNames = new String[]{"uid", "stream"};
                        Object[] argsValues = new Object[]{uid, stream};
                        context.invokeLocalMethodBefore("client", argsNames, argsValues);

                        api.client(arguments);

                        context.invokeLocalMethodAfter("client", null, argsNames, argsValues);
                        break;
                    }
                    case 6: {
                        // Prefix 6 carries a single Message, decoded by Message.META with the same
                        // context. Prefix 39 has an identical field layout, so only the prefix
                        // decides whether sendMessage or sendMessageWithResult is called.
                        Message msg = Message.META.deserialize(context, in);
                        AuthorizedApiSendMessageArguments arguments = new AuthorizedApiSendMessageArguments(msg);
                        String[] argsNames = new String[]{"msg"};
                        Object[] argsValues = new Object[]{msg};
                        context.invokeLocalMethodBefore("sendMessage", argsNames, argsValues);

                        api.sendMessage(arguments);

                        context.invokeLocalMethodAfter("sendMessage", null, argsNames, argsValues);
                        break;
                    }
                    case 7: {
                        // Prefix 7 reads a packed count through readCount and then that many
                        // Messages. Worked case: a count of 2 is followed by two Message
                        // encodings, and the array is filled in wire order before any notification
                        // runs.
                        int size = readCount(in);
                        Message[] msg = new Message[size];
                        for (int i = 0; i < size; i++) {
                            msg[i] = Message.META.deserialize(context, in);
                        }
                        AuthorizedApiSendMessagesArguments arguments = new AuthorizedApiSendMessagesArguments(msg);
                        String[] argsNames = new String[]{"msg"};
                        Object[] argsValues = new Object[]{msg};
                        context.invokeLocalMethodBefore("sendMessages", argsNames, argsValues);

                        api.sendMessages(arguments);

                        context.invokeLocalMethodAfter("sendMessages", null, argsNames, argsValues);
                        break;
                    }
                    case 8: {
                        // Prefix 8 reads the owner UUID before the count. Only the UUID list that
                        // follows goes through readCount, so a count of 0 gives an empty uids
                        // array with the owner still set.
                        UUID owner = FastMeta.META_UUID.deserialize(context, in);
                        int size = readCount(in);
                        UUID[] uids = new UUID[size];
                        for (int i = 0; i < size; i++) {
                            uids[i] = FastMeta.META_UUID.deserialize(context, in);
                        }
                        AuthorizedApiCreateAccessGroupArguments arguments = new AuthorizedApiCreateAccessGroupArguments(owner, uids);
                        String[] argsNames = new String[]{"owner", "uids"};
                        Object[] argsValues = new Object[]{owner, uids};
                        context.invokeLocalMethodBefore("createAccessGroup", argsNames, argsValues);

                        api.createAccessGroup(arguments);

                        context.invokeLocalMethodAfter("createAccessGroup", null, argsNames, argsValues);
                        break;
                    }
                    case 9: {
                        // Prefix 9 reads groupId and then uid. Prefix 10 uses the identical
                        // layout, so only the prefix separates adding from removing.
                        UUID groupId = FastMeta.META_UUID.deserialize(context, in);
                        UUID uid = FastMeta.META_UUID.deserialize(context, in);
                        AuthorizedApiAddToAccessGroupArguments arguments = new AuthorizedApiAddToAccessGroupArguments(groupId, uid);
                        String[] argsNames = new String[]{"groupId", "uid"};
                        Object[] argsValues = new Object[]{groupId, uid};
                        context.invokeLocalMethodBefore("addToAccessGroup", argsNames, argsValues);

                        api.addToAccessGroup(arguments);

                        context.invokeLocalMethodAfter("addToAccessGroup", null, argsNames, argsValues);
                        break;
                    }
                    case 10: {
                        // Prefix 10 reads the same two UUIDs in the same order as prefix 9. The
                        // proxy's removeFromAccessGroup writes groupId first to match.
                        UUID groupId = FastMeta.META_UUID.deserialize(context, in);
                        UUID uid = FastMeta.META_UUID.deserialize(context, in);
                        AuthorizedApiRemoveFromAccessGroupArguments arguments = new AuthorizedApiRemoveFromAccessGroupArguments(groupId, uid);
                        String[] argsNames = new String[]{"groupId", "uid"};
                        Object[] argsValues = new Object[]{groupId, uid};
                        context.invokeLocalMethodBefore("removeFromAccessGroup", argsNames, argsValues);

                        api.removeFromAccessGroup(arguments);

                        context.invokeLocalMethodAfter("removeFromAccessGroup", null, argsNames, argsValues);
                        break;
                    }
                    case 11: {
                        // Prefix 11 carries a single UUID. Prefix 17 is the two-UUID variant and
                        // has its own prefix, not an optional second field.
                        UUID uid = FastMeta.META_UUID.deserialize(context, in);
                        AuthorizedApiCheckAccessForSendMessageArguments arguments = new AuthorizedApiCheckAccessForSendMessageArguments(uid);
                        String[] argsNames = new String[]{"uid"};
                        Object[] argsValues = new Object[]{uid};
                        context.invokeLocalMethodBefore("checkAccessForSendMessage", argsNames, argsValues);

                        api.checkAccessForSendMessage(arguments);

                        context.invokeLocalMethodAfter("checkAccessForSendMessage", null, argsNames, argsValues);
                        break;
                    }
                    case 12: {
                        // Prefix 12 reads a packed count followed by that many fixed-width shorts.
                        // Worked case: a count of 3 consumes three shorts after the count bytes.
                        // readCount bounds the count only by one byte per element, so with 4 bytes
                        // left it accepts up to 4.
                        int size = readCount(in);
                        short[] sid = new short[size];
                        for (int i = 0; i < size; i++) {
                            sid[i] = in.readShort();
                        }
                        AuthorizedApiResolverServersArguments arguments = new AuthorizedApiResolverServersArguments(sid);
                        String[] argsNames = new String[]{"sid"};
                        Object[] argsValues = new Object[]{sid};
                        context.invokeLocalMethodBefore("resolverServers", argsNames, argsValues);

                        api.resolverServers(arguments);

                        context.invokeLocalMethodAfter("resolverServers", null, argsNames, argsValues);
                        break;
                    }
                    case 13: {
                        // Prefix 13 reads a packed count followed by that many UUIDs. Prefixes 19,
                        // 20 and 27 use the same layout, and each is routed to a different method.
                        int size = readCount(in);
                        UUID[] uids = new UUID[size];
                        for (int i = 0; i < size; i++) {
                            uids[i] = FastMeta.META_UUID.deserialize(context, in);
                        }
                        AuthorizedApiResolveCloudsArguments arguments = new AuthorizedApiResolveCloudsArguments(uids);
                        String[] argsNames = new String[]{"uids"};
                        Object[] argsValues = new Object[]{uids};
                        context.invokeLocalMethodBefore("resolveClouds", argsNames, argsValues);

                        api.resolveClouds(arguments);

                        context.invokeLocalMethodAfter("resolveClouds", null, argsNames, argsValues);
                        break;
                    }
                    case 14: {
                        // Prefix 14 reads one UUID and calls getAccessGroups. Prefixes 16, 34, 35
                        // and 40 share this single-UUID layout with different targets.
                        UUID uid = FastMeta.META_UUID.deserialize(context, in);
                        AuthorizedApiGetAccessGroupsArguments arguments = new AuthorizedApiGetAccessGroupsArguments(uid);
                        String[] argsNames = new String[]{"uid"};
                        Object[] argsValues = new Object[]{uid};
                        context.invokeLocalMethodBefore("getAccessGroups", argsNames, argsValues);

                        api.getAccessGroups(arguments);

                        context.invokeLocalMethodAfter("getAccessGroups", null, argsNames, argsValues);
                        break;
                    }
                    case 15: {
                        // Prefix 15 reads one UUID, named groupId here rather than uid. On the
                        // wire it is indistinguishable from the other single-UUID commands except
                        // by prefix.
                        UUID groupId = FastMeta.META_UUID.deserialize(context, in);
                        AuthorizedApiGetAccessGroupArguments arguments = new AuthorizedApiGetAccessGroupArguments(groupId);
                        String[] argsNames = new String[]{"groupId"};
                        Object[] argsValues = new Object[]{groupId};
                        context.invokeLocalMethodBefore("getAccessGroup", argsNames, argsValues);

                        api.getAccessGroup(arguments);

                        context.invokeLocalMethodAfter("getAccessGroup", null, argsNames, argsValues);
                        break;
                    }
                    case 16: {
                        // Prefix 16 reads one UUID and calls getAllAccessedClients. Prefix 27 is
                        // the batched form, which takes a counted UUID array.
                        UUID uid = FastMeta.META_UUID.deserialize(context, in);
                        AuthorizedApiGetAllAccessedClientsArguments arguments = new AuthorizedApiGetAllAccessedClientsArguments(uid);
                        String[] argsNames = new String[]{"uid"};
                        Object[] argsValues = new Object[]{uid};
                        context.invokeLocalMethodBefore("getAllAccessedClients", argsNames, argsValues);

                        api.getAllAccessedClients(arguments);

                        context.invokeLocalMethodAfter("getAllAccessedClients", null, argsNames, argsValues);
                        break;
                    }
                    case 17: {
                        // Prefix 17 reads uid1 and then uid2. The proxy's
                        // checkAccessForSendMessage2 writes them in the same order, so the roles
                        // of the two values depend only on position.
                        UUID uid1 = FastMeta.META_UUID.deserialize(context, in);
                        UUID uid2 = FastMeta.META_UUID.deserialize(context, in);
                        AuthorizedApiCheckAccessForSendMessage2Arguments arguments = new AuthorizedApiCheckAccessForSendMessage2Arguments(uid1, uid2);
                        String[] argsNames = new String[]{"uid1", "uid2"};
                        Object[] argsValues = new Object[]{uid1, uid2};
                        context.invokeLocalMethodBefore("checkAccessForSendMessage2", argsNames, argsValues);

                        api.checkAccessForSendMessage2(arguments);

                        context.invokeLocalMethodAfter("checkAccessForSendMessage2", null, argsNames, argsValues);
                        break;
                    }
                    case 18: {
                        // Prefix 18 carries one Telemetry value, decoded entirely by
                        // Telemetry.META with the shared context.
                        Telemetry telemetry = Telemetry.META.deserialize(context, in);
                        AuthorizedApiSendTelemetryArguments arguments = new AuthorizedApiSendTelemetryArguments(telemetry);
                        String[] argsNames = new String[]{"telemetry"};
                        Object[] argsValues = new Object[]{telemetry};
                        context.invokeLocalMethodBefore("sendTelemetry", argsNames, argsValues);

                        api.sendTelemetry(arguments);

                        context.invokeLocalMethodAfter("sendTelemetry", null, argsNames, argsValues);
                        break;
                    }
                    case 19: {
                        // Prefix 19 reads a counted UUID array through readCount and calls
                        // requestAccessGroupsForClients.
                        int size = readCount(in);
                        UUID[] uids = new UUID[size];
                        for (int i = 0; i < size; i++) {
                            uids[i] = FastMeta.META_UUID.deserialize(context, in);
                        }
                        AuthorizedApiRequestAccessGroupsForClientsArguments arguments = new AuthorizedApiRequestAccessGroupsForClientsArguments(uids);
                        String[] argsNames = new String[]{"uids"};
                        Object[] argsValues = new Object[]{uids};
                        context.invokeLocalMethodBefore("requestAccessGroupsForClients", argsNames, argsValues);

                        api.requestAccessGroupsForClients(arguments);

                        context.invokeLocalMethodAfter("requestAccessGroupsForClients", null, argsNames, argsValues);
                        break;
                    }
                    case 20: {
                        // Prefix 20 has the same counted-UUID layout, with the array named ids,
                        // and calls requestAccessGroupsItems.
                        int size = readCount(in);
                        UUID[] ids = new UUID[size];
                        for (int i = 0; i < size; i++) {
                            ids[i] = FastMeta.META_UUID.deserialize(context, in);
                        }
                        AuthorizedApiRequestAccessGroupsItemsArguments arguments = new AuthorizedApiRequestAccessGroupsItemsArguments(ids);
                        String[] argsNames = new String[]{"ids"};
                        Object[] argsValues = new Object[]{ids};
                        context.invokeLocalMethodBefore("requestAccessGroupsItems", argsNames, argsValues);

                        api.requestAccessGroupsItems(arguments);

                        context.invokeLocalMethodAfter("requestAccessGroupsItems", null, argsNames, argsValues);
                        break;
                    }
                    case 22: {
                        // Prefix 22 follows 20 directly: 21 has no case here, so a 21 byte falls
                        // to the default branch and drops the connection. The layout is one UUID
                        // followed by a counted UUID array.
                        UUID uid = FastMeta.META_UUID.deserialize(context, in);
                        int size = readCount(in);
                        UUID[] groups = new UUID[size];
                        for (int i = 0; i < size; i++) {
                            groups[i] = FastMeta.META_UUID.deserialize(context, in);
                        }
                        AuthorizedApiSendAccessGroupForClientArguments arguments = new AuthorizedApiSendAccessGroupForClientArguments(uid, groups);
                        String[] argsNames = new String[]{"uid", "groups"};
                        Object[] argsValues = new Object[]{uid, groups};
                        context.invokeLocalMethodBefore("sendAccessGroupForClient", argsNames, argsValues);

                        api.sendAccessGroupForClient(arguments);

                        context.invokeLocalMethodAfter("sendAccessGroupForClient", null, argsNames, argsValues);
                        break;
                    }
                    case 23: {
                        // Prefixes 23 through 26 all use the layout of a leading UUID followed by
                        // a counted UUID array. The dispatched method is chosen by prefix alone.
                        UUID id = FastMeta.META_UUID.deserialize(context, in);
                        int size = readCount(in);
                        UUID[] groups = new UUID[size];
                        for (int i = 0; i < size; i++) {
                            groups[i] = FastMeta.META_UUID.deserialize(context, in);
                        }
                        AuthorizedApiAddItemsToAccessGroupArguments arguments = new AuthorizedApiAddItemsToAccessGroupArguments(id, groups);
                        String[] argsNames = new String[]{"id", "groups"};
                        Object[] argsValues = new Object[]{id, groups};
                        context.invokeLocalMethodBefore("addItemsToAccessGroup", argsNames, argsValues);

                        api.addItemsToAccessGroup(arguments);

                        context.invokeLocalMethodAfter("addItemsToAccessGroup", null, argsNames, argsValues);
                        break;
                    }
                    case 24: {
                        // Prefix 24 uses the same layout as 23. The leading UUID is named id and
                        // the counted array groups, matching the proxy's
                        // removeItemsFromAccessGroup.
                        UUID id = FastMeta.META_UUID.deserialize(context, in);
                        int size = readCount(in);
                        UUID[] groups = new UUID[size];
                        for (int i = 0; i < size; i++) {
                            groups[i] = FastMeta.META_UUID.deserialize(context, in);
                        }
                        AuthorizedApiRemoveItemsFromAccessGroupArguments arguments = new AuthorizedApiRemoveItemsFromAccessGroupArguments(id, groups);
                        String[] argsNames = new String[]{"id", "groups"};
                        Object[] argsValues = new Object[]{id, groups};
                        context.invokeLocalMethodBefore("removeItemsFromAccessGroup", argsNames, argsValues);

                        api.removeItemsFromAccessGroup(arguments);

                        context.invokeLocalMethodAfter("removeItemsFromAccessGroup", null, argsNames, argsValues);
                        break;
                    }
                    case 25: {
                        // Prefix 25 reads a client UUID and then a counted array of group UUIDs,
                        // which pass to addAccessGroupsToClient.
                        UUID uid = FastMeta.META_UUID.deserialize(context, in);
                        int size = readCount(in);
                        UUID[] groups = new UUID[size];
                        for (int i = 0; i < size; i++) {
                            groups[i] = FastMeta.META_UUID.deserialize(context, in);
                        }
                        AuthorizedApiAddAccessGroupsToClientArguments arguments = new AuthorizedApiAddAccessGroupsToClientArguments(uid, groups);
                        String[] argsNames = new String[]{"uid", "groups"};
                        Object[] argsValues = new Object[]{uid, groups};
                        context.invokeLocalMethodBefore("addAccessGroupsToClient", argsNames, argsValues);

                        api.addAccessGroupsToClient(arguments);

                        context.invokeLocalMethodAfter("addAccessGroupsToClient", null, argsNames, argsValues);
                        break;
                    }
                    case 26: {
                        // Prefix 26 mirrors 25 field for field and routes to
                        // removeAccessGroupsFromClient.
                        UUID uid = FastMeta.META_UUID.deserialize(context, in);
                        int size = readCount(in);
                        UUID[] groups = new UUID[size];
                        for (int i = 0; i < size; i++) {
                            groups[i] = FastMeta.META_UUID.deserialize(context, in);
                        }
                        AuthorizedApiRemoveAccessGroupsFromClientArguments arguments = new AuthorizedApiRemoveAccessGroupsFromClientArguments(uid, groups);
                        String[] argsNames = new String[]{"uid", "groups"};
                        Object[] argsValues = new Object[]{uid, groups};
                        context.invokeLocalMethodBefore("removeAccessGroupsFromClient", argsNames, argsValues);

                        api.removeAccessGroupsFromClient(arguments);

                        context.invokeLocalMethodAfter("removeAccessGroupsFromClient", null, argsNames, argsValues);
                        break;
                    }
                    case 27: {
                        // Prefix 27 reads a counted UUID array and calls
                        // requestAllAccessedClients. The layout is identical to prefixes 13, 19
                        // and 20.
                        int size = readCount(in);
                        UUID[] uids = new UUID[size];
                        for (int i = 0; i < size; i++) {
                            uids[i] = FastMeta.META_UUID.deserialize(context, in);
                        }
                        AuthorizedApiRequestAllAccessedClientsArguments arguments = new AuthorizedApiRequestAllAccessedClientsArguments(uids);
                        String[] argsNames = new String[]{"uids"};
                        Object[] argsValues = new Object[]{uids};
                        context.invokeLocalMethodBefore("requestAllAccessedClients", argsNames, argsValues);

                        api.requestAllAccessedClients(arguments);

                        context.invokeLocalMethodAfter("requestAllAccessedClients", null, argsNames, argsValues);
                        break;
                    }
                    case 28: {
                        // Prefix 28 reads a counted array of AccessCheckPair values, each decoded
                        // by AccessCheckPair.META. readCount assumes only one byte per pair when
                        // checking the count.
                        int size = readCount(in);
                        AccessCheckPair[] requests = new AccessCheckPair[size];
                        for (int i = 0; i < size; i++) {
                            requests[i] = AccessCheckPair.META.deserialize(context, in);
                        }
                        AuthorizedApiRequestAccessCheckArguments arguments = new AuthorizedApiRequestAccessCheckArguments(requests);
                        String[] argsNames = new String[]{"requests"};
                        Object[] argsValues = new Object[]{requests};
                        context.invokeLocalMethodBefore("requestAccessCheck", argsNames, argsValues);

                        api.requestAccessCheck(arguments);

                        context.invokeLocalMethodAfter("requestAccessCheck", null, argsNames, argsValues);
                        break;
                    }
                    case 29: {
                        // Prefix 29 reads a UUID, two longs and an int. The count is a fixed-width
                        // int, not a packed number, so it skips readCount and is passed on
                        // unchecked.
                        UUID uid = FastMeta.META_UUID.deserialize(context, in);
                        long fromTime = in.readLong();
                        long toTime = in.readLong();
                        int limit = in.readInt();
                        AuthorizedApiGetClientActivityArguments arguments = new AuthorizedApiGetClientActivityArguments(uid, fromTime, toTime, limit);
                        String[] argsNames = new String[]{"uid", "fromTime", "toTime", "limit"};
                        Object[] argsValues = new Object[]{uid, fromTime, toTime, limit};
                        context.invokeLocalMethodBefore("getClientActivity", argsNames, argsValues);

                        api.getClientActivity(arguments);

                        context.invokeLocalMethodAfter("getClientActivity", null, argsNames, argsValues);
                        break;
                    }
                    case 30: {
                        UUID uid = FastMeta.META_UUID.deserialize(context, in);
                        // Prefix 30 uses readCount for the UTF-8 byte length of the query. The
                        // check compares it with all unread bytes, which also include the 4-byte
                        // limit that follows.
                        int stringCount = readCount(in);
                        byte[] stringByte = new byte[stringCount];
                        in.read(stringByte);
                        // The bytes are decoded as UTF-8, the charset searchClientLogs encodes
                        // with.
                        String query = new String(stringByte, StandardCharsets.UTF_8);
                        // The limit is read only after the whole query block. The proxy's
                        // searchClientLogs writes the limit after the string bytes, and any other
                        // order would misalign both fields.
                        int limit = in.readInt();
                        AuthorizedApiSearchClientLogsArguments arguments = new AuthorizedApiSearchClientLogsArguments(uid, query, limit);
                        String[] argsNames = new String[]{"uid", "query", "limit"};
                        Object[] argsValues = new Object[]{uid, query, limit};
                        context.invokeLocalMethodBefore("searchClientLogs", argsNames, argsValues);

                        api.searchClientLogs(arguments);

                        context.invokeLocalMethodAfter("searchClientLogs", null, argsNames, argsValues);
                        break;
                    }
                    case 31: {
                        // Prefix 31 reads one UUID and then a fixed-width int limit.
                        UUID uid = FastMeta.META_UUID.deserialize(context, in);
                        int limit = in.readInt();
                        AuthorizedApiGetClientConnectionsArguments arguments = new AuthorizedApiGetClientConnectionsArguments(uid, limit);
                        String[] argsNames = new String[]{"uid", "limit"};
                        Object[] argsValues = new Object[]{uid, limit};
                        context.invokeLocalMethodBefore("getClientConnections", argsNames, argsValues);

                        api.getClientConnections(arguments);

                        context.invokeLocalMethodAfter("getClientConnections", null, argsNames, argsValues);
                        break;
                    }
                    case 32: {
                        // Prefix 32 has exactly the field layout of prefix 29: a UUID, fromTime,
                        // toTime, then limit. It is routed to getClientMessages instead of
                        // getClientActivity.
                        UUID uid = FastMeta.META_UUID.deserialize(context, in);
                        long fromTime = in.readLong();
                        long toTime = in.readLong();
                        int limit = in.readInt();
                        AuthorizedApiGetClientMessagesArguments arguments = new AuthorizedApiGetClientMessagesArguments(uid, fromTime, toTime, limit);
                        String[] argsNames = new String[]{"uid", "fromTime", "toTime", "limit"};
                        Object[] argsValues = new Object[]{uid, fromTime, toTime, limit};
                        context.invokeLocalMethodBefore("getClientMessages", argsNames, argsValues);

                        api.getClientMessages(arguments);

                        context.invokeLocalMethodAfter("getClientMessages", null, argsNames, argsValues);
                        break;
                    }
                    case 33: {
                        // Prefix 33 carries a single long, delayMillis, and nothing else.
                        long delayMillis = in.readLong();
                        AuthorizedApiSetNextReadDelayArguments arguments = new AuthorizedApiSetNextReadDelayArguments(delayMillis);
                        String[] argsNames = new String[]{"delayMillis"};
                        Object[] argsValues = new Object[]{delayMillis};
                        context.invokeLocalMethodBefore("setNextReadDelay", argsNames, argsValues);

                        api.setNextReadDelay(arguments);

                        context.invokeLocalMethodAfter("setNextReadDelay", null, argsNames, argsValues);
                        break;
                    }
                    case 34: {
                        // Prefix 34 reads one UUID and calls getUap.
                        UUID uid = FastMeta.META_UUID.deserialize(context, in);
                        AuthorizedApiGetUapArguments arguments = new AuthorizedApiGetUapArguments(uid);
                        String[] argsNames = new String[]{"uid"};
                        Object[] argsValues = new Object[]{uid};
                        context.invokeLocalMethodBefore("getUap", argsNames, argsValues);

                        api.getUap(arguments);

                        context.invokeLocalMethodAfter("getUap", null, argsNames, argsValues);
                        break;
                    }
                    case 35: {
                        // Prefix 35 reads one UUID and calls getClientTiming. Its proxy method is
                        // declared further down than its neighbours, but only the prefix matters
                        // on the wire.
                        UUID uid = FastMeta.META_UUID.deserialize(context, in);
                        AuthorizedApiGetClientTimingArguments arguments = new AuthorizedApiGetClientTimingArguments(uid);
                        String[] argsNames = new String[]{"uid"};
                        Object[] argsValues = new Object[]{uid};
                        context.invokeLocalMethodBefore("getClientTiming", argsNames, argsValues);

                        api.getClientTiming(arguments);

                        context.invokeLocalMethodAfter("getClientTiming", null, argsNames, argsValues);
                        break;
                    }
                    case 36: {
                        // Prefix 36 carries one long, durationMs. Prefix 45 is the two-long form,
                        // which adds a start offset.
                        long durationMs = in.readLong();
                        AuthorizedApiOpenReceiveWindowArguments arguments =
                                new AuthorizedApiOpenReceiveWindowArguments(durationMs);
                        String[] argsNames = new String[]{"durationMs"};
                        Object[] argsValues = new Object[]{durationMs};
                        context.invokeLocalMethodBefore("openReceiveWindow", argsNames, argsValues);
                        api.openReceiveWindow(arguments);
                        context.invokeLocalMethodAfter("openReceiveWindow", null, argsNames, argsValues);
                        break;
                    }
                    case 37: {
                        // Prefix 37 has two independently counted blocks: a UUID array and then
                        // raw bytes. Each count is checked separately, against whatever remains
                        // unread at the moment it is read.
                        int uidsCnt = readCount(in);
                        UUID[] uids = new UUID[uidsCnt];
                        for (int i = 0; i < uidsCnt; i++) uids[i] = FastMeta.META_UUID.deserialize(context, in);
                        // This second count is checked only after all UUIDs are consumed. Worked
                        // case: with 20 bytes left at this point, a data length of 20 passes and
                        // 21 throws.
                        int dataCnt = readCount(in);
                        byte[] data = new byte[dataCnt];
                        in.read(data);
                        AuthorizedApiSendMulticastArguments arguments = new AuthorizedApiSendMulticastArguments(uids, data);
                        String[] argsNames = new String[]{"uids", "data"};
                        Object[] argsValues = new Object[]{uids, data};
                        context.invokeLocalMethodBefore("sendMulticast", argsNames, argsValues);
                        api.sendMulticast(arguments);
                        context.invokeLocalMethodAfter("sendMulticast", null, argsNames, argsValues);
                        break;
                    }
                    case 38: {
                        // Prefix 38 reads a counted array of AppliedConfig values, each decoded by
                        // AppliedConfig.META.
                        int cnt = readCount(in);
                        AppliedConfig[] configs = new AppliedConfig[cnt];
                        for (int i = 0; i < cnt; i++) configs[i] = AppliedConfig.META.deserialize(context, in);
                        AuthorizedApiReportAppliedConfigArguments arguments =
                                new AuthorizedApiReportAppliedConfigArguments(configs);
                        String[] argsNames = new String[]{"configs"};
                        Object[] argsValues = new Object[]{configs};
                        context.invokeLocalMethodBefore("reportAppliedConfig", argsNames, argsValues);
                        api.reportAppliedConfig(arguments);
                        context.invokeLocalMethodAfter("reportAppliedConfig", null, argsNames, argsValues);
                        break;
                    }
                    case 39: {
                        // Prefix 39 reads one Message, exactly as prefix 6 does, and calls
                        // sendMessageWithResult.
                        Message msg = Message.META.deserialize(context, in);
                        AuthorizedApiSendMessageWithResultArguments arguments =
                                new AuthorizedApiSendMessageWithResultArguments(msg);
                        String[] argsNames = new String[]{"msg"};
                        Object[] argsValues = new Object[]{msg};
                        context.invokeLocalMethodBefore("sendMessageWithResult", argsNames, argsValues);
                        api.sendMessageWithResult(arguments);
                        context.invokeLocalMethodAfter("sendMessageWithResult", null, argsNames, argsValues);
                        break;
                    }
                    case 40: {
                        // Prefix 40 reads one UUID and calls requestWebRtcSession. Prefix 41
                        // carries a full WebRtcSession value instead.
                        UUID uid = FastMeta.META_UUID.deserialize(context, in);
                        AuthorizedApiRequestWebRtcSessionArguments arguments = new AuthorizedApiRequestWebRtcSessionArguments(uid);
                        String[] argsNames = new String[]{"uid"};
                        Object[] argsValues = new Object[]{uid};
                        context.invokeLocalMethodBefore("requestWebRtcSession", argsNames, argsValues);
                        api.requestWebRtcSession(arguments);
                        context.invokeLocalMethodAfter("requestWebRtcSession", null, argsNames, argsValues);
                        break;
                    }
                    case 41: {
                        // Prefix 41 decodes a WebRtcSession through its own META.
                        WebRtcSession session = WebRtcSession.META.deserialize(context, in);
                        AuthorizedApiPublishWebRtcSessionArguments arguments = new AuthorizedApiPublishWebRtcSessionArguments(session);
                        String[] argsNames = new String[]{"session"};
                        Object[] argsValues = new Object[]{session};
                        context.invokeLocalMethodBefore("publishWebRtcSession", argsNames, argsValues);
                        api.publishWebRtcSession(arguments);
                        context.invokeLocalMethodAfter("publishWebRtcSession", null, argsNames, argsValues);
                        break;
                    }
                    case 42: {
                        // Prefix 42 has no fields: the prefix byte alone is the whole command. The
                        // empty names and values arrays still go to both notifications.
                        AuthorizedApiSelfDestructArguments arguments = new AuthorizedApiSelfDestructArguments();
                        String[] argsNames = new String[]{};
                        Object[] argsValues = new Object[]{};
                        context.invokeLocalMethodBefore("selfDestruct", argsNames, argsValues);
                        api.selfDestruct(arguments);
                        context.invokeLocalMethodAfter("selfDestruct", null, argsNames, argsValues);
                        break;
                    }
                    case 43: {
                        // Prefix 43 is also a bare prefix with no payload, routed to getServers.
                        AuthorizedApiGetServersArguments arguments = new AuthorizedApiGetServersArguments();
                        String[] argsNames = new String[]{};
                        Object[] argsValues = new Object[]{};
                        context.invokeLocalMethodBefore("getServers", argsNames, argsValues);
                        api.getServers(arguments);
                        context.invokeLocalMethodAfter("getServers", null, argsNames, argsValues);
                        break;
                    }
                    case 44: {
                        // Prefix 44 carries one fixed-width int, version.
                        int version = in.readInt();
                        AuthorizedApiSwitchVersionArguments arguments =
                                new AuthorizedApiSwitchVersionArguments(version);
                        String[] argsNames = new String[]{"version"};
                        Object[] argsValues = new Object[]{version};
                        context.invokeLocalMethodBefore("switchVersion", argsNames, argsValues);
                        api.switchVersion(arguments);
                        context.invokeLocalMethodAfter("switchVersion", null, argsNames, argsValues);
                        break;
                    }
                    case 45: {
                        // Prefix 45 reads startsInMs and then durationMs as two longs, in the same
                        // order the proxy writes them.
                        long startsInMs = in.readLong();
                        long durationMs = in.readLong();
                        AuthorizedApiSetReceiveWindowArguments arguments =
                                new AuthorizedApiSetReceiveWindowArguments(startsInMs, durationMs);
                        String[] argsNames = new String[]{"startsInMs", "durationMs"};
                        Object[] argsValues = new Object[]{startsInMs, durationMs};
                        context.invokeLocalMethodBefore("setReceiveWindow", argsNames, argsValues);
                        api.setReceiveWindow(arguments);
                        context.invokeLocalMethodAfter("setReceiveWindow", null, argsNames, argsValues);
                        break;
                    }
                    case 46: {
                        // Prefix 46 reads two ints, testId and sequence, followed by a counted
                        // payload. Only the payload length goes through readCount.
                        int testId = in.readInt();
                        int sequence = in.readInt();
                        int payloadCount = readCount(in);
                        byte[] payload = new byte[payloadCount];
                        in.read(payload);
                        AuthorizedApiProbePacketArguments arguments =
                                new AuthorizedApiProbePacketArguments(testId, sequence, payload);
                        String[] argsNames = new String[]{"testId", "sequence", "payload"};
                        Object[] argsValues = new Object[]{testId, sequence, payload};
                        context.invokeLocalMethodBefore("probePacket", argsNames, argsValues);
                        api.probePacket(arguments);
                        context.invokeLocalMethodAfter("probePacket", null, argsNames, argsValues);
                        break;
                    }
                    case 47: {
                        int testId = in.readInt();
                        int firstSequence = in.readInt();
                        // In prefix 47, count is a plain fixed-width int taken as data. It is not
                        // an element count, so no array is sized from it and readCount is not
                        // used.
                        int count = in.readInt();
                        AuthorizedApiRequestProbeReportArguments arguments =
                                new AuthorizedApiRequestProbeReportArguments(testId, firstSequence, count);
                        String[] argsNames = new String[]{"testId", "firstSequence", "count"};
                        Object[] argsValues = new Object[]{testId, firstSequence, count};
                        context.invokeLocalMethodBefore("requestProbeReport", argsNames, argsValues);
                        api.requestProbeReport(arguments);
                        context.invokeLocalMethodAfter("requestProbeReport", null, argsNames, argsValues);
                        break;
                    }
                    case 48: {
                        // Prefix 48 has no fields and calls getAlias.
                        AuthorizedApiGetAliasArguments arguments = new AuthorizedApiGetAliasArguments();
                        String[] argsNames = new String[]{};
                        Object[] argsValues = new Object[]{};
                        context.invokeLocalMethodBefore("getAlias", argsNames, argsValues);
                        api.getAlias(arguments);
                        context.invokeLocalMethodAfter("getAlias", null, argsNames, argsValues);
                        break;
                    }
                    case 49: {
                        // Prefix 49 reads one UUID, alias, and calls setAlias.
                        UUID alias = FastMeta.META_UUID.deserialize(context, in);
                        AuthorizedApiSetAliasArguments arguments = new AuthorizedApiSetAliasArguments(alias);
                        String[] argsNames = new String[]{"alias"};
                        Object[] argsValues = new Object[]{alias};
                        context.invokeLocalMethodBefore("setAlias", argsNames, argsValues);
                        api.setAlias(arguments);
                        context.invokeLocalMethodAfter("setAlias", null, argsNames, argsValues);
                        break;
                    }
                    case 50: {
                        // Prefix 50 reads a counted array of KeySignPublic values, each decoded by
                        // KeySignPublic.META.
                        int cnt = readCount(in);
                        KeySignPublic[] keys = new KeySignPublic[cnt];
                        for (int i = 0; i < cnt; i++) keys[i] = KeySignPublic.META.deserialize(context, in);
                        AuthorizedApiRequestSignedUidArguments arguments =
                                new AuthorizedApiRequestSignedUidArguments(keys);
                        String[] argsNames = new String[]{"keys"};
                        Object[] argsValues = new Object[]{keys};
                        context.invokeLocalMethodBefore("requestSignedUid", argsNames, argsValues);
                        api.requestSignedUid(arguments);
                        context.invokeLocalMethodAfter("requestSignedUid", null, argsNames, argsValues);
                        break;
                    }
                    default:
                        // Any byte outside the handled set, such as 0, 1, 2 or 21, throws. Nothing
                        // is skipped or resynchronised, because the length of an unknown command
                        // cannot be known.
                        throw new SecurityConnectionDropException("Unknown command ID: " + prefix);
                }
                // After each completed command the context is asked whether a different API should
                // take over the stream. The check sits after dispatch, so a command whose handler
                // arranges a switch can affect how the bytes after it are parsed.
                FastMetaApi<?, ?> next = context.applyLocalApiSwitch();
                if (next != null) {
                    // The unread rest of this input is passed to the new API's decoder. If nothing
                    // is left, only the switch itself takes effect.
                    if (in.isReadable()) next.makeLocal(context, in);
                    // This loop stops whether or not bytes remained, so no later command in this
                    // input is decoded as an AuthorizedApi command once a switch is reported.
                    break;
                }
            }
        }

        // Builds the sending proxy bound to localContext. Every command method encodes into its
        // own buffer and sends it as one packet, so separate calls never share or interleave a
        // buffer.
        @Override
        public AuthorizedApiRemote makeRemote(MetaContext localContext) {
            // An anonymous implementation of the remote interface. It overrides only the
            // flat-parameter methods, so a call to an arguments-object overload reaches them
            // through the interface defaults and is sent the same way.
            return new AuthorizedApiRemote() {
                // Exposes the context this proxy was built with, the same one every send goes
                // through.
                @Override
                public MetaContext getFastMetaContext() {
                    return localContext;
                }

                // Encodes command 3. All proxy methods follow the same sequence: new buffer,
                // prefix byte, remote notification, fields in wire order, then sendToRemote.
                @Override
                public void backId(short id) {
                    // A fresh DataInOut per call means the LazyPacket below owns these bytes
                    // alone. Reusing a buffer across calls would let a later call change bytes of
                    // a packet not yet serialized.
                    DataInOut dataOut = new DataInOut();
                    dataOut.writeByte(3);

                    String[] argsNames = new String[]{"id"};
                    Object[] argsValues = new Object[]{id};
                    // The notification runs after the prefix is written but before any argument is
                    // encoded or sent. Despite "After" in the name, it fires even if encoding
                    // later throws and nothing is sent.
                    localContext.invokeRemoteMethodAfter("backId", null, argsNames, argsValues);

                    // The field order here must match case 3 in makeLocal; a short is written
                    // fixed-width, not packed.
                    dataOut.writeShort(id);
                    // The packet is handed over without copying its bytes. Size and serialization
                    // are answered from this call's buffer whenever the context asks.
                    localContext.sendToRemote(new LazyPacket() {
                        @Override
                        public int size() {
                            // The reported size is the buffer's readable byte count at the time of
                            // asking. Here that is 1 prefix byte plus the 2-byte short.
                            return dataOut.getSizeForRead();
                        }

                        @Override
                        public void serialize(DataOut target) {
                            // Writes the buffered command, prefix included, into the target the
                            // context supplies.
                            target.write(dataOut);
                        }
                    });
                }

                // Encodes command 4, writing nextConnectMsDuration before rxWindowMs to match the
                // decoder's order.
                @Override
                public void ping(long nextConnectMsDuration, long rxWindowMs) {
                    DataInOut dataOut = new DataInOut();
                    dataOut.writeByte(4);

                    String[] argsNames = new String[]{"nextConnectMsDuration", "rxWindowMs"};
                    Object[] argsValues = new Object[]{nextConnectMsDuration, rxWindowMs};
                    localContext.invokeRemoteMethodAfter("ping", null, argsNames, argsValues);

                    dataOut.writeLong(nextConnectMsDuration);
                    dataOut.writeLong(rxWindowMs);
                    localContext.sendToRemote(new LazyPacket() {
                        @Override
                        public int size() {
                            return dataOut.getSizeForRead();
                        }

                        @Override
                        public void serialize(DataOut target) {
                            target.write(dataOut);
                        }
                    });
                }

                // Encodes command 5: the UUID and then the stream, each through its own codec and
                // with this context.
                @Override
                public void client(UUID uid, ClientApiStream stream) {
                    DataInOut dataOut = new DataInOut();
                    dataOut.writeByte(5);

                    String[] argsNames = new String[]{"uid", "stream"};
                    Object[] argsValues = new Object[]{uid, stream};
                    localContext.invokeRemoteMethodAfter("client", null, argsNames, argsValues);

                    FastMeta.META_UUID.serialize(localContext, uid, dataOut);
                    ClientApiStream.META.serialize(localContext, stream, dataOut);
                    localContext.sendToRemote(new LazyPacket() {
                        @Override
                        public int size() {
                            return dataOut.getSizeForRead();
                        }

                        @Override
                        public void serialize(DataOut target) {
                            target.write(dataOut);
                        }
                    });
                }

                // Opens a channel to the peer identified by uid by way of a found context. Data
                // flushed from that channel is converted with packetToSend and sent wrapped in a
                // client command. The returned remote is built from the context that findContext
                // returns.
                @Override
                public ServerApiByUidRemote openClient(UUID uid, AFunction<ServerApiByUidRemote, ?> handler, BytesConverter packetToSend, Object... redirectTo) {
                    // The redirectTo values are passed through unchanged to findContext, together
                    // with the setup lambda.
                    return localContext.findContext(find -> {
                        // Each flush is routed back through this proxy's client method. It is
                        // wrapped with ClientApiStream.Out.send after packetToSend turns the
                        // flushed data into the payload.
                        find.onFlushData(data -> {
                            client(uid, ClientApiStream.Out.send(packetToSend.apply(data)));
                        });
                        // A ServerApiByUid proxy is built on the found context and given to the
                        // caller's handler. The handler's result becomes the lambda's return
                        // value.
                        ServerApiByUidRemote callback = find.makeRemote(ServerApiByUid.META);
                        return handler.apply(callback);
                    }, redirectTo).makeRemote(ServerApiByUid.META);
                }

                // Encodes command 6: the prefix followed by the Message encoding.
                @Override
                public void sendMessage(Message msg) {
                    DataInOut dataOut = new DataInOut();
                    dataOut.writeByte(6);

                    String[] argsNames = new String[]{"msg"};
                    Object[] argsValues = new Object[]{msg};
                    localContext.invokeRemoteMethodAfter("sendMessage", null, argsNames, argsValues);

                    Message.META.serialize(localContext, msg, dataOut);
                    localContext.sendToRemote(new LazyPacket() {
                        @Override
                        public int size() {
                            return dataOut.getSizeForRead();
                        }

                        @Override
                        public void serialize(DataOut target) {
                            target.write(dataOut);
                        }
                    });
                }

                // Encodes command 7. A null array throws at the length read below, after the
                // notification has already run, so nothing is sent.
                @Override
                public void sendMessages(Message[] msg) {
                    DataInOut dataOut = new DataInOut();
                    dataOut.writeByte(7);

                    String[] argsNames = new String[]{"msg"};
                    Object[] argsValues = new Object[]{msg};
                    localContext.invokeRemoteMethodAfter("sendMessages", null, argsNames, argsValues);

                    // The count goes out as a packed number, which the decoder's readCount reads
                    // back. Worked case: two messages write count 2 and then two Message
                    // encodings.
                    SerializerPackNumber.INSTANCE.put(dataOut, msg.length);
                    for (Message entry : msg) {
                        Message.META.serialize(localContext, entry, dataOut);
                    }
                    localContext.sendToRemote(new LazyPacket() {
                        @Override
                        public int size() {
                            return dataOut.getSizeForRead();
                        }

                        @Override
                        public void serialize(DataOut target) {
                            target.write(dataOut);
                        }
                    });
                }

                // Encodes command 37: a packed UUID count, the UUIDs, a packed byte length, then
                // the raw bytes. Worked case: 2 UIDs and 5 data bytes write count 2, two UUIDs,
                // count 5, then the 5 bytes.
                @Override
                public void sendMulticast(UUID[] uids, byte[] data) {
                    DataInOut dataOut = new DataInOut();
                    dataOut.writeByte(37);
                    String[] argsNames = new String[]{"uids", "data"};
                    Object[] argsValues = new Object[]{uids, data};
                    localContext.invokeRemoteMethodAfter("sendMulticast", null, argsNames, argsValues);
                    SerializerPackNumber.INSTANCE.put(dataOut, uids.length);
                    for (UUID uid : uids) FastMeta.META_UUID.serialize(localContext, uid, dataOut);
                    SerializerPackNumber.INSTANCE.put(dataOut, data.length);
                    dataOut.write(data);
                    localContext.sendToRemote(new LazyPacket() {
                        @Override
                        public int size() {
                            return dataOut.getSizeForRead();
                        }

                        @Override
                        public void serialize(DataOut target) {
                            target.write(dataOut);
                        }
                    });
                }

                // Encodes command 39. The bytes after the prefix are laid out exactly as in
                // sendMessage.
                @Override
                public void sendMessageWithResult(Message msg) {
                    DataInOut dataOut = new DataInOut();
                    dataOut.writeByte(39);
                    String[] argsNames = new String[]{"msg"};
                    Object[] argsValues = new Object[]{msg};
                    localContext.invokeRemoteMethodAfter("sendMessageWithResult", null, argsNames, argsValues);
                    Message.META.serialize(localContext, msg, dataOut);
                    localContext.sendToRemote(new LazyPacket() {
                        @Override
                        public int size() {
                            return dataOut.getSizeForRead();
                        }

                        @Override
                        public void serialize(DataOut target) {
                            target.write(dataOut);
                        }
                    });
                }

                // Encodes command 8: the owner UUID, then the packed count and each member UUID.
                // An empty uids array writes count 0, and the owner is still sent.
                @Override
                public void createAccessGroup(UUID owner, UUID[] uids) {
                    DataInOut dataOut = new DataInOut();
                    dataOut.writeByte(8);

                    String[] argsNames = new String[]{"owner", "uids"};
                    Object[] argsValues = new Object[]{owner, uids};
                    localContext.invokeRemoteMethodAfter("createAccessGroup", null, argsNames, argsValues);

                    FastMeta.META_UUID.serialize(localContext, owner, dataOut);
                    SerializerPackNumber.INSTANCE.put(dataOut, uids.length);
                    for (UUID entry : uids) {
                        FastMeta.META_UUID.serialize(localContext, entry, dataOut);
                    }
                    localContext.sendToRemote(new LazyPacket() {
                        @Override
                        public int size() {
                            return dataOut.getSizeForRead();
                        }

                        @Override
                        public void serialize(DataOut target) {
                            target.write(dataOut);
                        }
                    });
                }

                // Encodes command 9 with groupId written before uid, as case 9 reads them.
                @Override
                public void addToAccessGroup(UUID groupId, UUID uid) {
                    DataInOut dataOut = new DataInOut();
                    dataOut.writeByte(9);

                    String[] argsNames = new String[]{"groupId", "uid"};
                    Object[] argsValues = new Object[]{groupId, uid};
                    localContext.invokeRemoteMethodAfter("addToAccessGroup", null, argsNames, argsValues);

                    FastMeta.META_UUID.serialize(localContext, groupId, dataOut);
                    FastMeta.META_UUID.serialize(localContext, uid, dataOut);
                    localContext.sendToRemote(new LazyPacket() {
                        @Override
                        public int size() {
                            return dataOut.getSizeForRead();
                        }

                        @Override
                        public void serialize(DataOut target) {
                            target.write(dataOut);
                        }
                    });
                }

                // Encodes command 10 using the same two-UUID layout as command 9.
                @Override
                public void removeFromAccessGroup(UUID groupId, UUID uid) {
                    DataInOut dataOut = new DataInOut();
                    dataOut.writeByte(10);

                    String[] argsNames = new String[]{"groupId", "uid"};
                    Object[] argsValues = new Object[]{groupId, uid};
                    localContext.invokeRemoteMethodAfter("removeFromAccessGroup", null, argsNames, argsValues);

                    FastMeta.META_UUID.serialize(localContext, groupId, dataOut);
                    FastMeta.META_UUID.serialize(localContext, uid, dataOut);
                    localContext.sendToRemote(new LazyPacket() {
                        @Override
                        public int size() {
                            return dataOut.getSizeForRead();
                        }

                        @Override
                        public void serialize(DataOut target) {
                            target.write(dataOut);
                        }
                    });
                }

                // Encodes command 11: the prefix followed by one UUID.
                @Override
                public void checkAccessForSendMessage(UUID uid) {
                    DataInOut dataOut = new DataInOut();
                    dataOut.writeByte(11);

                    String[] argsNames = new String[]{"uid"};
                    Object[] argsValues = new Object[]{uid};
                    localContext.invokeRemoteMethodAfter("checkAccessForSendMessage", null, argsNames, argsValues);

                    FastMeta.META_UUID.serialize(localContext, uid, dataOut);
                    localContext.sendToRemote(new LazyPacket() {
                        @Override
                        public int size() {
                            return dataOut.getSizeForRead();
                        }

                        @Override
                        public void serialize(DataOut target) {
                            target.write(dataOut);
                        }
                    });
                }

                // Encodes command 12: a packed count and then each short at fixed width. Three ids
                // produce the count bytes plus 6 bytes of shorts.
                @Override
                public void resolverServers(short[] sid) {
                    DataInOut dataOut = new DataInOut();
                    dataOut.writeByte(12);

                    String[] argsNames = new String[]{"sid"};
                    Object[] argsValues = new Object[]{sid};
                    localContext.invokeRemoteMethodAfter("resolverServers", null, argsNames, argsValues);

                    SerializerPackNumber.INSTANCE.put(dataOut, sid.length);
                    for (short entry : sid) {
                        dataOut.writeShort(entry);
                    }
                    localContext.sendToRemote(new LazyPacket() {
                        @Override
                        public int size() {
                            return dataOut.getSizeForRead();
                        }

                        @Override
                        public void serialize(DataOut target) {
                            target.write(dataOut);
                        }
                    });
                }

                // Encodes command 13: a packed count followed by each UUID.
                @Override
                public void resolveClouds(UUID[] uids) {
                    DataInOut dataOut = new DataInOut();
                    dataOut.writeByte(13);

                    String[] argsNames = new String[]{"uids"};
                    Object[] argsValues = new Object[]{uids};
                    localContext.invokeRemoteMethodAfter("resolveClouds", null, argsNames, argsValues);

                    SerializerPackNumber.INSTANCE.put(dataOut, uids.length);
                    for (UUID entry : uids) {
                        FastMeta.META_UUID.serialize(localContext, entry, dataOut);
                    }
                    localContext.sendToRemote(new LazyPacket() {
                        @Override
                        public int size() {
                            return dataOut.getSizeForRead();
                        }

                        @Override
                        public void serialize(DataOut target) {
                            target.write(dataOut);
                        }
                    });
                }

                // Encodes command 38 even though it sits among lower-numbered commands here. Only
                // the prefix byte ties it to case 38 in the decoder.
                @Override
                public void reportAppliedConfig(AppliedConfig[] configs) {
                    DataInOut dataOut = new DataInOut();
                    dataOut.writeByte(38);

                    String[] argsNames = new String[]{"configs"};
                    Object[] argsValues = new Object[]{configs};
                    localContext.invokeRemoteMethodAfter("reportAppliedConfig", null, argsNames, argsValues);

                    SerializerPackNumber.INSTANCE.put(dataOut, configs.length);
                    for (AppliedConfig entry : configs) {
                        AppliedConfig.META.serialize(localContext, entry, dataOut);
                    }
                    localContext.sendToRemote(new LazyPacket() {
                        @Override
                        public int size() {
                            return dataOut.getSizeForRead();
                        }

                        @Override
                        public void serialize(DataOut target) {
                            target.write(dataOut);
                        }
                    });
                }

                // Encodes command 14: the prefix followed by one UUID.
                @Override
                public void getAccessGroups(UUID uid) {
                    DataInOut dataOut = new DataInOut();
                    dataOut.writeByte(14);

                    String[] argsNames = new String[]{"uid"};
                    Object[] argsValues = new Object[]{uid};
                    localContext.invokeRemoteMethodAfter("getAccessGroups", null, argsNames, argsValues);

                    FastMeta.META_UUID.serialize(localContext, uid, dataOut);
                    localContext.sendToRemote(new LazyPacket() {
                        @Override
                        public int size() {
                            return dataOut.getSizeForRead();
                        }

                        @Override
                        public void serialize(DataOut target) {
                            target.write(dataOut);
                        }
                    });
                }

                // Encodes command 15 with groupId as its single UUID.
                @Override
                public void getAccessGroup(UUID groupId) {
                    DataInOut dataOut = new DataInOut();
                    dataOut.writeByte(15);

                    String[] argsNames = new String[]{"groupId"};
                    Object[] argsValues = new Object[]{groupId};
                    localContext.invokeRemoteMethodAfter("getAccessGroup", null, argsNames, argsValues);

                    FastMeta.META_UUID.serialize(localContext, groupId, dataOut);
                    localContext.sendToRemote(new LazyPacket() {
                        @Override
                        public int size() {
                            return dataOut.getSizeForRead();
                        }

                        @Override
                        public void serialize(DataOut target) {
                            target.write(dataOut);
                        }
                    });
                }

                // Encodes command 16: the prefix followed by one UUID.
                @Override
                public void getAllAccessedClients(UUID uid) {
                    DataInOut dataOut = new DataInOut();
                    dataOut.writeByte(16);

                    String[] argsNames = new String[]{"uid"};
                    Object[] argsValues = new Object[]{uid};
                    localContext.invokeRemoteMethodAfter("getAllAccessedClients", null, argsNames, argsValues);

                    FastMeta.META_UUID.serialize(localContext, uid, dataOut);
                    localContext.sendToRemote(new LazyPacket() {
                        @Override
                        public int size() {
                            return dataOut.getSizeForRead();
                        }

                        @Override
                        public void serialize(DataOut target) {
                            target.write(dataOut);
                        }
                    });
                }

                // Encodes command 17 with uid1 written before uid2.
                @Override
                public void checkAccessForSendMessage2(UUID uid1, UUID uid2) {
                    DataInOut dataOut = new DataInOut();
                    dataOut.writeByte(17);

                    String[] argsNames = new String[]{"uid1", "uid2"};
                    Object[] argsValues = new Object[]{uid1, uid2};
                    localContext.invokeRemoteMethodAfter("checkAccessForSendMessage2", null, argsNames, argsValues);

                    FastMeta.META_UUID.serialize(localContext, uid1, dataOut);
                    FastMeta.META_UUID.serialize(localContext, uid2, dataOut);
                    localContext.sendToRemote(new LazyPacket() {
                        @Override
                        public int size() {
                            return dataOut.getSizeForRead();
                        }

                        @Override
                        public void serialize(DataOut target) {
                            target.write(dataOut);
                        }
                    });
                }

                // Encodes command 18. The whole payload comes from Telemetry.META.
                @Override
                public void sendTelemetry(Telemetry telemetry) {
                    DataInOut dataOut = new DataInOut();
                    dataOut.writeByte(18);

                    String[] argsNames = new String[]{"telemetry"};
                    Object[] argsValues = new Object[]{telemetry};
                    localContext.invokeRemoteMethodAfter("sendTelemetry", null, argsNames, argsValues);

                    Telemetry.META.serialize(localContext, telemetry, dataOut);
                    localContext.sendToRemote(new LazyPacket() {
                        @Override
                        public int size() {
                            return dataOut.getSizeForRead();
                        }

                        @Override
                        public void serialize(DataOut target) {
                            target.write(dataOut);
                        }
                    });
                }

                // Encodes command 19: a packed count followed by each UUID.
                @Override
                public void requestAccessGroupsForClients(UUID[] uids) {
                    DataInOut dataOut = new DataInOut();
                    dataOut.writeByte(19);

                    String[] argsNames = new String[]{"uids"};
                    Object[] argsValues = new Object[]{uids};
                    localContext.invokeRemoteMethodAfter("requestAccessGroupsForClients", null, argsNames, argsValues);

                    SerializerPackNumber.INSTANCE.put(dataOut, uids.length);
                    for (UUID entry : uids) {
                        FastMeta.META_UUID.serialize(localContext, entry, dataOut);
                    }
                    localContext.sendToRemote(new LazyPacket() {
                        @Override
                        public int size() {
                            return dataOut.getSizeForRead();
                        }

                        @Override
                        public void serialize(DataOut target) {
                            target.write(dataOut);
                        }
                    });
                }

                // Encodes command 20 with the same counted-UUID layout as 19.
                @Override
                public void requestAccessGroupsItems(UUID[] ids) {
                    DataInOut dataOut = new DataInOut();
                    dataOut.writeByte(20);

                    String[] argsNames = new String[]{"ids"};
                    Object[] argsValues = new Object[]{ids};
                    localContext.invokeRemoteMethodAfter("requestAccessGroupsItems", null, argsNames, argsValues);

                    SerializerPackNumber.INSTANCE.put(dataOut, ids.length);
                    for (UUID entry : ids) {
                        FastMeta.META_UUID.serialize(localContext, entry, dataOut);
                    }
                    localContext.sendToRemote(new LazyPacket() {
                        @Override
                        public int size() {
                            return dataOut.getSizeForRead();
                        }

                        @Override
                        public void serialize(DataOut target) {
                            target.write(dataOut);
                        }
                    });
                }

                // Encodes command 22: a client UUID, then a counted list of group UUIDs. Prefix 21
                // is skipped on both sides.
                @Override
                public void sendAccessGroupForClient(UUID uid, UUID[] groups) {
                    DataInOut dataOut = new DataInOut();
                    dataOut.writeByte(22);

                    String[] argsNames = new String[]{"uid", "groups"};
                    Object[] argsValues = new Object[]{uid, groups};
                    localContext.invokeRemoteMethodAfter("sendAccessGroupForClient", null, argsNames, argsValues);

                    FastMeta.META_UUID.serialize(localContext, uid, dataOut);
                    SerializerPackNumber.INSTANCE.put(dataOut, groups.length);
                    for (UUID entry : groups) {
                        FastMeta.META_UUID.serialize(localContext, entry, dataOut);
                    }
                    localContext.sendToRemote(new LazyPacket() {
                        @Override
                        public int size() {
                            return dataOut.getSizeForRead();
                        }

                        @Override
                        public void serialize(DataOut target) {
                            target.write(dataOut);
                        }
                    });
                }

                // Encodes command 23. The single id comes before the counted groups array,
                // matching case 23.
                @Override
                public void addItemsToAccessGroup(UUID id, UUID[] groups) {
                    DataInOut dataOut = new DataInOut();
                    dataOut.writeByte(23);

                    String[] argsNames = new String[]{"id", "groups"};
                    Object[] argsValues = new Object[]{id, groups};
                    localContext.invokeRemoteMethodAfter("addItemsToAccessGroup", null, argsNames, argsValues);

                    FastMeta.META_UUID.serialize(localContext, id, dataOut);
                    SerializerPackNumber.INSTANCE.put(dataOut, groups.length);
                    for (UUID entry : groups) {
                        FastMeta.META_UUID.serialize(localContext, entry, dataOut);
                    }
                    localContext.sendToRemote(new LazyPacket() {
                        @Override
                        public int size() {
                            return dataOut.getSizeForRead();
                        }

                        @Override
                        public void serialize(DataOut target) {
                            target.write(dataOut);
                        }
                    });
                }

                // Encodes command 24 with the same layout as 23.
                @Override
                public void removeItemsFromAccessGroup(UUID id, UUID[] groups) {
                    DataInOut dataOut = new DataInOut();
                    dataOut.writeByte(24);

                    String[] argsNames = new String[]{"id", "groups"};
                    Object[] argsValues = new Object[]{id, groups};
                    localContext.invokeRemoteMethodAfter("removeItemsFromAccessGroup", null, argsNames, argsValues);

                    FastMeta.META_UUID.serialize(localContext, id, dataOut);
                    SerializerPackNumber.INSTANCE.put(dataOut, groups.length);
                    for (UUID entry : groups) {
                        FastMeta.META_UUID.serialize(localContext, entry, dataOut);
                    }
                    localContext.sendToRemote(new LazyPacket() {
                        @Override
                        public int size() {
                            return dataOut.getSizeForRead();
                        }

                        @Override
                        public void serialize(DataOut target) {
                            target.write(dataOut);
                        }
                    });
                }

                // Encodes command 25: the client UUID, then the packed group count and each group
                // UUID.
                @Override
                public void addAccessGroupsToClient(UUID uid, UUID[] groups) {
                    DataInOut dataOut = new DataInOut();
                    dataOut.writeByte(25);

                    String[] argsNames = new String[]{"uid", "groups"};
                    Object[] argsValues = new Object[]{uid, groups};
                    localContext.invokeRemoteMethodAfter("addAccessGroupsToClient", null, argsNames, argsValues);

                    FastMeta.META_UUID.serialize(localContext, uid, dataOut);
                    SerializerPackNumber.INSTANCE.put(dataOut, groups.length);
                    for (UUID entry : groups) {
                        FastMeta.META_UUID.serialize(localContext, entry, dataOut);
                    }
                    localContext.sendToRemote(new LazyPacket() {
                        @Override
                        public int size() {
                            return dataOut.getSizeForRead();
                        }

                        @Override
                        public void serialize(DataOut target) {
                            target.write(dataOut);
                        }
                    });
                }

                // Encodes command 26 with the same layout as 25.
                @Override
                public void removeAccessGroupsFromClient(UUID uid, UUID[] groups) {
                    DataInOut dataOut = new DataInOut();
                    dataOut.writeByte(26);

                    String[] argsNames = new String[]{"uid", "groups"};
                    Object[] argsValues = new Object[]{uid, groups};
                    localContext.invokeRemoteMethodAfter("removeAccessGroupsFromClient", null, argsNames, argsValues);

                    FastMeta.META_UUID.serialize(localContext, uid, dataOut);
                    SerializerPackNumber.INSTANCE.put(dataOut, groups.length);
                    for (UUID entry : groups) {
                        FastMeta.META_UUID.serialize(localContext, entry, dataOut);
                    }
                    localContext.sendToRemote(new LazyPacket() {
                        @Override
                        public int size() {
                            return dataOut.getSizeForRead();
                        }

                        @Override
                        public void serialize(DataOut target) {
                            target.write(dataOut);
                        }
                    });
                }

                // Encodes command 27: a packed count followed by each UUID.
                @Override
                public void requestAllAccessedClients(UUID[] uids) {
                    DataInOut dataOut = new DataInOut();
                    dataOut.writeByte(27);

                    String[] argsNames = new String[]{"uids"};
                    Object[] argsValues = new Object[]{uids};
                    localContext.invokeRemoteMethodAfter("requestAllAccessedClients", null, argsNames, argsValues);

                    SerializerPackNumber.INSTANCE.put(dataOut, uids.length);
                    for (UUID entry : uids) {
                        FastMeta.META_UUID.serialize(localContext, entry, dataOut);
                    }
                    localContext.sendToRemote(new LazyPacket() {
                        @Override
                        public int size() {
                            return dataOut.getSizeForRead();
                        }

                        @Override
                        public void serialize(DataOut target) {
                            target.write(dataOut);
                        }
                    });
                }

                // Encodes command 28: a packed count and then each AccessCheckPair through its
                // codec.
                @Override
                public void requestAccessCheck(AccessCheckPair[] requests) {
                    DataInOut dataOut = new DataInOut();
                    dataOut.writeByte(28);

                    String[] argsNames = new String[]{"requests"};
                    Object[] argsValues = new Object[]{requests};
                    localContext.invokeRemoteMethodAfter("requestAccessCheck", null, argsNames, argsValues);

                    SerializerPackNumber.INSTANCE.put(dataOut, requests.length);
                    for (AccessCheckPair entry : requests) {
                        AccessCheckPair.META.serialize(localContext, entry, dataOut);
                    }
                    localContext.sendToRemote(new LazyPacket() {
                        @Override
                        public int size() {
                            return dataOut.getSizeForRead();
                        }

                        @Override
                        public void serialize(DataOut target) {
                            target.write(dataOut);
                        }
                    });
                }

                // Encodes command 29: the UUID, fromTime, toTime and limit, in that order, at
                // fixed width apart from the UUID.
                @Override
                public void getClientActivity(UUID uid, long fromTime, long toTime, int limit) {
                    DataInOut dataOut = new DataInOut();
                    dataOut.writeByte(29);

                    String[] argsNames = new String[]{"uid", "fromTime", "toTime", "limit"};
                    Object[] argsValues = new Object[]{uid, fromTime, toTime, limit};
                    localContext.invokeRemoteMethodAfter("getClientActivity", null, argsNames, argsValues);

                    FastMeta.META_UUID.serialize(localContext, uid, dataOut);
                    dataOut.writeLong(fromTime);
                    dataOut.writeLong(toTime);
                    dataOut.writeInt(limit);
                    localContext.sendToRemote(new LazyPacket() {
                        @Override
                        public int size() {
                            return dataOut.getSizeForRead();
                        }

                        @Override
                        public void serialize(DataOut target) {
                            target.write(dataOut);
                        }
                    });
                }

                // Encodes command 30: the UUID, the counted UTF-8 query bytes, then the limit int.
                @Override
                public void searchClientLogs(UUID uid, String query, int limit) {
                    DataInOut dataOut = new DataInOut();
                    dataOut.writeByte(30);

                    String[] argsNames = new String[]{"uid", "query", "limit"};
                    Object[] argsValues = new Object[]{uid, query, limit};
                    localContext.invokeRemoteMethodAfter("searchClientLogs", null, argsNames, argsValues);

                    FastMeta.META_UUID.serialize(localContext, uid, dataOut);
                    // The query is encoded as UTF-8, and the count written is the byte length. A
                    // query "abc" sends count 3, while the single character "é" sends count 2. A null query throws here, after the remote hook
                    // has already run.
                    byte[] stringByte = query.getBytes(StandardCharsets.UTF_8);
                    SerializerPackNumber.INSTANCE.put(dataOut, stringByte.length);
                    dataOut.write(stringByte);
                    dataOut.writeInt(limit);
                    localContext.sendToRemote(new LazyPacket() {
                        @Override
                        public int size() {
                            return dataOut.getSizeForRead();
                        }

                        @Override
                        public void serialize(DataOut target) {
                            target.write(dataOut);
                        }
                    });
                }

                // Encodes command 31: the UUID followed by the int limit.
                @Override
                public void getClientConnections(UUID uid, int limit) {
                    DataInOut dataOut = new DataInOut();
                    dataOut.writeByte(31);

                    String[] argsNames = new String[]{"uid", "limit"};
                    Object[] argsValues = new Object[]{uid, limit};
                    localContext.invokeRemoteMethodAfter("getClientConnections", null, argsNames, argsValues);

                    FastMeta.META_UUID.serialize(localContext, uid, dataOut);
                    dataOut.writeInt(limit);
                    localContext.sendToRemote(new LazyPacket() {
                        @Override
                        public int size() {
                            return dataOut.getSizeForRead();
                        }

                        @Override
                        public void serialize(DataOut target) {
                            target.write(dataOut);
                        }
                    });
                }

                // Encodes command 32 with the same layout as 29.
                @Override
                public void getClientMessages(UUID uid, long fromTime, long toTime, int limit) {
                    DataInOut dataOut = new DataInOut();
                    dataOut.writeByte(32);

                    String[] argsNames = new String[]{"uid", "fromTime", "toTime", "limit"};
                    Object[] argsValues = new Object[]{uid, fromTime, toTime, limit};
                    localContext.invokeRemoteMethodAfter("getClientMessages", null, argsNames, argsValues);

                    FastMeta.META_UUID.serialize(localContext, uid, dataOut);
                    dataOut.writeLong(fromTime);
                    dataOut.writeLong(toTime);
                    dataOut.writeInt(limit);
                    localContext.sendToRemote(new LazyPacket() {
                        @Override
                        public int size() {
                            return dataOut.getSizeForRead();
                        }

                        @Override
                        public void serialize(DataOut target) {
                            target.write(dataOut);
                        }
                    });
                }

                // Encodes command 33: the prefix and one long, 9 bytes in all.
                @Override
                public void setNextReadDelay(long delayMillis) {
                    DataInOut dataOut = new DataInOut();
                    dataOut.writeByte(33);

                    String[] argsNames = new String[]{"delayMillis"};
                    Object[] argsValues = new Object[]{delayMillis};
                    localContext.invokeRemoteMethodAfter("setNextReadDelay", null, argsNames, argsValues);

                    dataOut.writeLong(delayMillis);
                    localContext.sendToRemote(new LazyPacket() {
                        @Override
                        public int size() {
                            return dataOut.getSizeForRead();
                        }

                        @Override
                        public void serialize(DataOut target) {
                            target.write(dataOut);
                        }
                    });
                }

                // Encodes command 34: the prefix followed by one UUID.
                @Override
                public void getUap(UUID uid) {
                    DataInOut dataOut = new DataInOut();
                    dataOut.writeByte(34);

                    String[] argsNames = new String[]{"uid"};
                    Object[] argsValues = new Object[]{uid};
                    localContext.invokeRemoteMethodAfter("getUap", null, argsNames, argsValues);

                    FastMeta.META_UUID.serialize(localContext, uid, dataOut);
                    localContext.sendToRemote(new LazyPacket() {
                        @Override
                        public int size() {
                            return dataOut.getSizeForRead();
                        }

                        @Override
                        public void serialize(DataOut target) {
                            target.write(dataOut);
                        }
                    });
                }

                // Encodes command 40: the prefix followed by one UUID.
                @Override
                public void requestWebRtcSession(UUID uid) {
                    DataInOut dataOut = new DataInOut();
                    dataOut.writeByte(40);

                    String[] argsNames = new String[]{"uid"};
                    Object[] argsValues = new Object[]{uid};
                    localContext.invokeRemoteMethodAfter("requestWebRtcSession", null, argsNames, argsValues);

                    FastMeta.META_UUID.serialize(localContext, uid, dataOut);
                    localContext.sendToRemote(new LazyPacket() {
                        @Override
                        public int size() {
                            return dataOut.getSizeForRead();
                        }

                        @Override
                        public void serialize(DataOut target) {
                            target.write(dataOut);
                        }
                    });
                }

                // Encodes command 41. The session is written through WebRtcSession.META.
                @Override
                public void publishWebRtcSession(WebRtcSession session) {
                    DataInOut dataOut = new DataInOut();
                    dataOut.writeByte(41);

                    String[] argsNames = new String[]{"session"};
                    Object[] argsValues = new Object[]{session};
                    localContext.invokeRemoteMethodAfter("publishWebRtcSession", null, argsNames, argsValues);

                    WebRtcSession.META.serialize(localContext, session, dataOut);
                    localContext.sendToRemote(new LazyPacket() {
                        @Override
                        public int size() {
                            return dataOut.getSizeForRead();
                        }

                        @Override
                        public void serialize(DataOut target) {
                            target.write(dataOut);
                        }
                    });
                }

                // Encodes command 42 as the prefix byte alone, so size() reports 1.
                @Override
                public void selfDestruct() {
                    DataInOut dataOut = new DataInOut();
                    dataOut.writeByte(42);

                    String[] argsNames = new String[]{};
                    Object[] argsValues = new Object[]{};
                    localContext.invokeRemoteMethodAfter("selfDestruct", null, argsNames, argsValues);

                    localContext.sendToRemote(new LazyPacket() {
                        @Override
                        public int size() {
                            return dataOut.getSizeForRead();
                        }

                        @Override
                        public void serialize(DataOut target) {
                            target.write(dataOut);
                        }
                    });
                }

                // Encodes command 43 as the prefix byte alone.
                @Override
                public void getServers() {
                    DataInOut dataOut = new DataInOut();
                    dataOut.writeByte(43);

                    String[] argsNames = new String[]{};
                    Object[] argsValues = new Object[]{};
                    localContext.invokeRemoteMethodAfter("getServers", null, argsNames, argsValues);

                    localContext.sendToRemote(new LazyPacket() {
                        @Override
                        public int size() {
                            return dataOut.getSizeForRead();
                        }

                        @Override
                        public void serialize(DataOut target) {
                            target.write(dataOut);
                        }
                    });
                }

                // Encodes command 35: the prefix followed by one UUID.
                @Override
                public void getClientTiming(UUID uid) {
                    DataInOut dataOut = new DataInOut();
                    dataOut.writeByte(35);

                    String[] argsNames = new String[]{"uid"};
                    Object[] argsValues = new Object[]{uid};
                    localContext.invokeRemoteMethodAfter("getClientTiming", null, argsNames, argsValues);

                    FastMeta.META_UUID.serialize(localContext, uid, dataOut);
                    localContext.sendToRemote(new LazyPacket() {
                        @Override
                        public int size() {
                            return dataOut.getSizeForRead();
                        }

                        @Override
                        public void serialize(DataOut target) {
                            target.write(dataOut);
                        }
                    });
                }

                // Encodes command 36: the prefix followed by one long.
                @Override
                public void openReceiveWindow(long durationMs) {
                    DataInOut dataOut = new DataInOut();
                    dataOut.writeByte(36);
                    String[] argsNames = new String[]{"durationMs"};
                    Object[] argsValues = new Object[]{durationMs};
                    localContext.invokeRemoteMethodAfter("openReceiveWindow", null, argsNames, argsValues);
                    dataOut.writeLong(durationMs);
                    localContext.sendToRemote(new LazyPacket() {
                        @Override
                        public int size() {
                            return dataOut.getSizeForRead();
                        }

                        @Override
                        public void serialize(DataOut target) {
                            target.write(dataOut);
                        }
                    });
                }

                // Encodes command 44: the prefix followed by one int, 5 bytes in all.
                @Override
                public void switchVersion(int version) {
                    DataInOut dataOut = new DataInOut();
                    dataOut.writeByte(44);
                    String[] argsNames = new String[]{"version"};
                    Object[] argsValues = new Object[]{version};
                    localContext.invokeRemoteMethodAfter("switchVersion", null, argsNames, argsValues);
                    dataOut.writeInt(version);
                    localContext.sendToRemote(new LazyPacket() {
                        @Override
                        public int size() { return dataOut.getSizeForRead(); }
                        @Override
                        public void serialize(DataOut target) { target.write(dataOut); }
                    });
                }

                // Encodes command 45 with startsInMs before durationMs, 17 bytes in all.
                @Override
                public void setReceiveWindow(long startsInMs, long durationMs) {
                    DataInOut dataOut = new DataInOut();
                    dataOut.writeByte(45);
                    String[] argsNames = new String[]{"startsInMs", "durationMs"};
                    Object[] argsValues = new Object[]{startsInMs, durationMs};
                    localContext.invokeRemoteMethodAfter("setReceiveWindow", null, argsNames, argsValues);
                    dataOut.writeLong(startsInMs);
                    dataOut.writeLong(durationMs);
                    localContext.sendToRemote(new LazyPacket() {
                        @Override
                        public int size() { return dataOut.getSizeForRead(); }
                        @Override
                        public void serialize(DataOut target) { target.write(dataOut); }
                    });
                }

                // Encodes command 46: testId, sequence, the packed payload length, then the
                // payload. A null payload throws at the length read, after the notification has
                // run.
                @Override
                public void probePacket(int testId, int sequence, byte[] payload) {
                    DataInOut dataOut = new DataInOut();
                    dataOut.writeByte(46);
                    String[] argsNames = new String[]{"testId", "sequence", "payload"};
                    Object[] argsValues = new Object[]{testId, sequence, payload};
                    localContext.invokeRemoteMethodAfter("probePacket", null, argsNames, argsValues);
                    dataOut.writeInt(testId);
                    dataOut.writeInt(sequence);
                    SerializerPackNumber.INSTANCE.put(dataOut, payload.length);
                    dataOut.write(payload);
                    localContext.sendToRemote(new LazyPacket() {
                        @Override
                        public int size() { return dataOut.getSizeForRead(); }
                        @Override
                        public void serialize(DataOut target) { target.write(dataOut); }
                    });
                }

                // Encodes command 47 as three fixed-width ints, 13 bytes including the prefix.
                @Override
                public void requestProbeReport(int testId, int firstSequence, int count) {
                    DataInOut dataOut = new DataInOut();
                    dataOut.writeByte(47);
                    String[] argsNames = new String[]{"testId", "firstSequence", "count"};
                    Object[] argsValues = new Object[]{testId, firstSequence, count};
                    localContext.invokeRemoteMethodAfter("requestProbeReport", null, argsNames, argsValues);
                    dataOut.writeInt(testId);
                    dataOut.writeInt(firstSequence);
                    dataOut.writeInt(count);
                    localContext.sendToRemote(new LazyPacket() {
                        @Override
                        public int size() { return dataOut.getSizeForRead(); }
                        @Override
                        public void serialize(DataOut target) { target.write(dataOut); }
                    });
                }

                // Encodes command 48 as the prefix byte alone.
                @Override
                public void getAlias() {
                    DataInOut dataOut = new DataInOut();
                    dataOut.writeByte(48);
                    String[] argsNames = new String[]{};
                    Object[] argsValues = new Object[]{};
                    localContext.invokeRemoteMethodAfter("getAlias", null, argsNames, argsValues);
                    localContext.sendToRemote(new LazyPacket() {
                        @Override
                        public int size() { return dataOut.getSizeForRead(); }
                        @Override
                        public void serialize(DataOut target) { target.write(dataOut); }
                    });
                }

                // Encodes command 49: the prefix followed by one UUID.
                @Override
                public void setAlias(UUID alias) {
                    DataInOut dataOut = new DataInOut();
                    dataOut.writeByte(49);
                    String[] argsNames = new String[]{"alias"};
                    Object[] argsValues = new Object[]{alias};
                    localContext.invokeRemoteMethodAfter("setAlias", null, argsNames, argsValues);
                    FastMeta.META_UUID.serialize(localContext, alias, dataOut);
                    localContext.sendToRemote(new LazyPacket() {
                        @Override
                        public int size() { return dataOut.getSizeForRead(); }
                        @Override
                        public void serialize(DataOut target) { target.write(dataOut); }
                    });
                }

                // Encodes command 50: a packed key count and then each KeySignPublic through its
                // codec.
                @Override
                public void requestSignedUid(KeySignPublic[] keys) {
                    DataInOut dataOut = new DataInOut();
                    dataOut.writeByte(50);
                    String[] argsNames = new String[]{"keys"};
                    Object[] argsValues = new Object[]{keys};
                    localContext.invokeRemoteMethodAfter("requestSignedUid", null, argsNames, argsValues);
                    SerializerPackNumber.INSTANCE.put(dataOut, keys.length);
                    for (KeySignPublic k : keys) KeySignPublic.META.serialize(localContext, k, dataOut);
                    localContext.sendToRemote(new LazyPacket() {
                        @Override
                        public int size() { return dataOut.getSizeForRead(); }
                        @Override
                        public void serialize(DataOut target) { target.write(dataOut); }
                    });
                }
            };
        }

        // Lists exactly the prefixes makeLocal has a case for: 3 through 20 and 22 through 50.
        // Adding a command needs a case in both places, or this method and the decoder will
        // disagree.
        @Override
        public boolean isValidCommand(int prefix) {
            switch (prefix) {
                case 3:
                case 4:
                case 5:
                case 6:
                case 7:
                case 8:
                case 9:
                case 10:
                case 11:
                case 12:
                case 13:
                case 14:
                case 15:
                case 16:
                case 17:
                case 18:
                case 19:
                case 20:
                case 22:
                case 23:
                case 24:
                case 25:
                case 26:
                case 27:
                case 28:
                case 29:
                case 30:
                case 31:
                case 32:
                case 33:
                case 34:
                case 35:
                case 36:
                case 37:
                case 38:
                case 39:
                case 40:
                case 41:
                case 42:
                case 43:
                case 44:
                case 45:
                case 46:
                case 47:
                case 48:
                case 49:
                case 50:
                    return true;
            }
            // Everything else is rejected, including 0 to 2, 21 and anything above 50.
            return false;
        }
    };

    /**
     * Each abstract method below is a command. The proxy sends it, and a local implementation
     * handles it after makeLocal decodes it.
     */
    void backId(short id);

    /**
     * makeLocal always calls this arguments form. Overriding only the flat method still works,
     * because this default forwards the unwrapped field.
     */
    default void backId(AuthorizedApiBackIdArguments arguments) {
        backId(arguments.getId());
    }

    /**
     * The two longs arrive in the order they are declared here, as both codec sides enforce.
     */
    void ping(long nextConnectMsDuration, long rxWindowMs);

    default void ping(AuthorizedApiPingArguments arguments) {
        ping(arguments.getNextConnectMsDuration(), arguments.getRxWindowMs());
    }

    /**
     * On the proxy, openClient calls this method for every flush, so it carries the stream data
     * for opened channels as well as direct calls.
     */
    void client(UUID uid, ClientApiStream stream);

    default void client(AuthorizedApiClientArguments arguments) {
        client(arguments.getUid(), arguments.getStream());
    }

    void sendMessage(Message msg);

    default void sendMessage(AuthorizedApiSendMessageArguments arguments) {
        sendMessage(arguments.getMsg());
    }

    /**
     * Element order in the array is kept across the wire, since both sides walk it by index.
     */
    void sendMessages(Message[] msg);

    default void sendMessages(AuthorizedApiSendMessagesArguments arguments) {
        sendMessages(arguments.getMsg());
    }

    /**
     * The UID list and the data block are counted separately on the wire, so either may be empty
     * on its own.
     */
    void sendMulticast(UUID[] uids, byte[] data);

    default void sendMulticast(AuthorizedApiSendMulticastArguments arguments) {
        sendMulticast(arguments.getUids(), arguments.getData());
    }

    /**
     * Same payload as sendMessage. The choice between the two is carried only by the prefix.
     */
    void sendMessageWithResult(Message msg);

    default void sendMessageWithResult(AuthorizedApiSendMessageWithResultArguments arguments) {
        sendMessageWithResult(arguments.getMsg());
    }

    void createAccessGroup(UUID owner, UUID[] uids);

    default void createAccessGroup(AuthorizedApiCreateAccessGroupArguments arguments) {
        createAccessGroup(arguments.getOwner(), arguments.getUids());
    }

    void addToAccessGroup(UUID groupId, UUID uid);

    default void addToAccessGroup(AuthorizedApiAddToAccessGroupArguments arguments) {
        addToAccessGroup(arguments.getGroupId(), arguments.getUid());
    }

    void removeFromAccessGroup(UUID groupId, UUID uid);

    default void removeFromAccessGroup(AuthorizedApiRemoveFromAccessGroupArguments arguments) {
        removeFromAccessGroup(arguments.getGroupId(), arguments.getUid());
    }

    void checkAccessForSendMessage(UUID uid);

    default void checkAccessForSendMessage(AuthorizedApiCheckAccessForSendMessageArguments arguments) {
        checkAccessForSendMessage(arguments.getUid());
    }

    /**
     * Shorts cross the wire at fixed width after a packed count.
     */
    void resolverServers(short[] sid);

    default void resolverServers(AuthorizedApiResolverServersArguments arguments) {
        resolverServers(arguments.getSid());
    }

    void resolveClouds(UUID[] uids);

    default void resolveClouds(AuthorizedApiResolveCloudsArguments arguments) {
        resolveClouds(arguments.getUids());
    }

    void reportAppliedConfig(AppliedConfig[] configs);

    default void reportAppliedConfig(AuthorizedApiReportAppliedConfigArguments arguments) {
        reportAppliedConfig(arguments.getConfigs());
    }

    void getAccessGroups(UUID uid);

    default void getAccessGroups(AuthorizedApiGetAccessGroupsArguments arguments) {
        getAccessGroups(arguments.getUid());
    }

    void getAccessGroup(UUID groupId);

    default void getAccessGroup(AuthorizedApiGetAccessGroupArguments arguments) {
        getAccessGroup(arguments.getGroupId());
    }

    void getAllAccessedClients(UUID uid);

    default void getAllAccessedClients(AuthorizedApiGetAllAccessedClientsArguments arguments) {
        getAllAccessedClients(arguments.getUid());
    }

    void checkAccessForSendMessage2(UUID uid1, UUID uid2);

    default void checkAccessForSendMessage2(AuthorizedApiCheckAccessForSendMessage2Arguments arguments) {
        checkAccessForSendMessage2(arguments.getUid1(), arguments.getUid2());
    }

    void sendTelemetry(Telemetry telemetry);

    default void sendTelemetry(AuthorizedApiSendTelemetryArguments arguments) {
        sendTelemetry(arguments.getTelemetry());
    }

    void requestAccessGroupsForClients(UUID[] uids);

    default void requestAccessGroupsForClients(AuthorizedApiRequestAccessGroupsForClientsArguments arguments) {
        requestAccessGroupsForClients(arguments.getUids());
    }

    void requestAccessGroupsItems(UUID[] ids);

    default void requestAccessGroupsItems(AuthorizedApiRequestAccessGroupsItemsArguments arguments) {
        requestAccessGroupsItems(arguments.getIds());
    }

    void sendAccessGroupForClient(UUID uid, UUID[] groups);

    default void sendAccessGroupForClient(AuthorizedApiSendAccessGroupForClientArguments arguments) {
        sendAccessGroupForClient(arguments.getUid(), arguments.getGroups());
    }

    void addItemsToAccessGroup(UUID id, UUID[] groups);

    default void addItemsToAccessGroup(AuthorizedApiAddItemsToAccessGroupArguments arguments) {
        addItemsToAccessGroup(arguments.getId(), arguments.getGroups());
    }

    void removeItemsFromAccessGroup(UUID id, UUID[] groups);

    default void removeItemsFromAccessGroup(AuthorizedApiRemoveItemsFromAccessGroupArguments arguments) {
        removeItemsFromAccessGroup(arguments.getId(), arguments.getGroups());
    }

    void addAccessGroupsToClient(UUID uid, UUID[] groups);

    default void addAccessGroupsToClient(AuthorizedApiAddAccessGroupsToClientArguments arguments) {
        addAccessGroupsToClient(arguments.getUid(), arguments.getGroups());
    }

    void removeAccessGroupsFromClient(UUID uid, UUID[] groups);

    default void removeAccessGroupsFromClient(AuthorizedApiRemoveAccessGroupsFromClientArguments arguments) {
        removeAccessGroupsFromClient(arguments.getUid(), arguments.getGroups());
    }

    void requestAllAccessedClients(UUID[] uids);

    default void requestAllAccessedClients(AuthorizedApiRequestAllAccessedClientsArguments arguments) {
        requestAllAccessedClients(arguments.getUids());
    }

    void requestAccessCheck(AccessCheckPair[] requests);

    default void requestAccessCheck(AuthorizedApiRequestAccessCheckArguments arguments) {
        requestAccessCheck(arguments.getRequests());
    }

    /**
     * The time bounds and limit pass through the codec unchanged. No range check happens in this
     * interface or its codec.
     */
    void getClientActivity(UUID uid, long fromTime, long toTime, int limit);

    default void getClientActivity(AuthorizedApiGetClientActivityArguments arguments) {
        getClientActivity(arguments.getUid(), arguments.getFromTime(), arguments.getToTime(), arguments.getLimit());
    }

    /**
     * The query crosses the wire as bytes in UTF-8, preceded by its byte
     * length.
     */
    void searchClientLogs(UUID uid, String query, int limit);

    default void searchClientLogs(AuthorizedApiSearchClientLogsArguments arguments) {
        searchClientLogs(arguments.getUid(), arguments.getQuery(), arguments.getLimit());
    }

    void getClientConnections(UUID uid, int limit);

    default void getClientConnections(AuthorizedApiGetClientConnectionsArguments arguments) {
        getClientConnections(arguments.getUid(), arguments.getLimit());
    }

    void getClientMessages(UUID uid, long fromTime, long toTime, int limit);

    default void getClientMessages(AuthorizedApiGetClientMessagesArguments arguments) {
        getClientMessages(arguments.getUid(), arguments.getFromTime(), arguments.getToTime(), arguments.getLimit());
    }

    void setNextReadDelay(long delayMillis);

    default void setNextReadDelay(AuthorizedApiSetNextReadDelayArguments arguments) {
        setNextReadDelay(arguments.getDelayMillis());
    }

    void getUap(UUID uid);

    default void getUap(AuthorizedApiGetUapArguments arguments) {
        getUap(arguments.getUid());
    }

    void requestWebRtcSession(UUID uid);

    default void requestWebRtcSession(AuthorizedApiRequestWebRtcSessionArguments arguments) {
        requestWebRtcSession(arguments.getUid());
    }

    void publishWebRtcSession(WebRtcSession session);

    default void publishWebRtcSession(AuthorizedApiPublishWebRtcSessionArguments arguments) {
        publishWebRtcSession(arguments.getSession());
    }

    /**
     * Has no parameters, so the arguments overload below ignores its argument entirely.
     */
    void selfDestruct();

    /**
     * Forwards with no data, since the arguments object for this command carries no fields.
     */
    default void selfDestruct(AuthorizedApiSelfDestructArguments arguments) {
        selfDestruct();
    }

    void getServers();

    default void getServers(AuthorizedApiGetServersArguments arguments) {
        getServers();
    }

    void getClientTiming(UUID uid);

    default void getClientTiming(AuthorizedApiGetClientTimingArguments arguments) {
        getClientTiming(arguments.getUid());
    }

    void openReceiveWindow(long durationMs);

    default void openReceiveWindow(AuthorizedApiOpenReceiveWindowArguments arguments) {
        openReceiveWindow(arguments.getDurationMs());
    }

    /**
     * The decoder asks the context for an API switch after every command, including this one.
     */
    void switchVersion(int version);

    default void switchVersion(AuthorizedApiSwitchVersionArguments arguments) {
        switchVersion(arguments.getVersion());
    }

    void setReceiveWindow(long startsInMs, long durationMs);

    default void setReceiveWindow(AuthorizedApiSetReceiveWindowArguments arguments) {
        setReceiveWindow(arguments.getStartsInMs(), arguments.getDurationMs());
    }

    /**
     * The payload is a counted byte block, while testId and sequence are fixed-width ints.
     */
    void probePacket(int testId, int sequence, byte[] payload);

    default void probePacket(AuthorizedApiProbePacketArguments arguments) {
        probePacket(arguments.getTestId(), arguments.getSequence(), arguments.getPayload());
    }

    /**
     * count here is an ordinary int field and is never used to size an array in the codec.
     */
    void requestProbeReport(int testId, int firstSequence, int count);

    default void requestProbeReport(AuthorizedApiRequestProbeReportArguments arguments) {
        requestProbeReport(arguments.getTestId(), arguments.getFirstSequence(), arguments.getCount());
    }

    void getAlias();

    default void getAlias(AuthorizedApiGetAliasArguments arguments) {
        getAlias();
    }

    void setAlias(UUID alias);

    default void setAlias(AuthorizedApiSetAliasArguments arguments) {
        setAlias(arguments.getAlias());
    }

    /**
     * Keys arrive in the same order they were written, one KeySignPublic per array slot.
     */
    void requestSignedUid(KeySignPublic[] keys);

    /**
     * Forwards the unwrapped key array. The same default serves local dispatch and calls made on
     * the proxy.
     */
    default void requestSignedUid(AuthorizedApiRequestSignedUidArguments arguments) {
        requestSignedUid(arguments.getKeys());
    }
}
