/*
 * Defines the set of commands the client side of a connection accepts, and the binary format those
 * commands travel in. META.makeLocal reads a stream of frames. Each frame is a one-byte command ID
 * followed by its arguments, and makeLocal calls the matching method on the context's local
 * implementation between a before hook and an after hook. META.makeRemote returns a proxy whose
 * methods encode the same frames and pass them to the context for sending. Arrays travel as a
 * packed element count followed by the elements. The default overloads that take an arguments
 * object unpack it into the plain-parameter methods that implementations supply.
 */
package io.aether.api.clientserverapi;

import io.aether.api.common.AccessCheckResult;
import io.aether.api.common.AccessGroup;
import io.aether.api.common.CloudConfig;
import io.aether.api.common.KeySignPublic;
import io.aether.api.common.ServerDescriptor;
import io.aether.api.common.ServerDescriptorWithGeo;
import io.aether.api.common.Sign;
import io.aether.api.common.UUIDAndCloud;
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

import java.util.UUID;

public interface ClientApiSafe {
	/**
	 * Single shared codec for this interface: makeLocal decodes, isValidCommand reports whether an
	 * ID is known, and makeRemote builds an encoding proxy. The ID byte the proxy writes for each
	 * method must equal the case label makeLocal uses for it. That byte alone selects how the
	 * following bytes are parsed, so a mismatch would feed one method's payload to another
	 * method's decoder.
	 */
	public static final FastMetaApi<ClientApiSafe, ClientApiSafeRemote> META =
		new FastMetaApi<ClientApiSafe, ClientApiSafeRemote>() {
			// Reads an element count in the packed-number encoding and rejects it unless it lies
			// between zero and the number of bytes still unread. This bounds the array later
			// allocated from the count by the amount of data actually received. For example, a
			// count of 1000 with 40 bytes left throws SecurityConnectionDropException before
			// anything is allocated. A count of 0 passes and yields an empty array, so the target
			// method is still invoked with zero elements.
			private int readArraySize(DataIn input) {
				final int size = DeserializerPackNumber.INSTANCE.put(input).intValue();
				if (size < 0 || size > input.getSizeForRead())
					throw new SecurityConnectionDropException("Invalid array size: " + size);
				return size;
			}

			// Processes every frame left in input, in order. The context's local API is cast to
			// ClientApiSafe, so the context must hold an implementation of this interface or the
			// cast throws. Each case reads its arguments in exactly the order the proxy writes
			// them. It then wraps them in an arguments object plus parallel name and value arrays
			// for the hooks, and calls the before hook, the implementation, and the after hook
			// with a null result. Any exception leaves the loop, so bytes after the failing frame
			// are not processed.
			@Override public void makeLocal(MetaContext context, DataIn input) {
				ClientApiSafe api = (ClientApiSafe) context.getLocalApi();
				while (input.isReadable()) {
					// Command IDs are read as signed bytes; every ID handled below, up to 71, is
					// positive and so fits without wrapping.
					final byte commandId = input.readByte();
					switch (commandId) {
					// Frame: ID 3, then one UUID. Nothing here catches exceptions, so if the
					// implementation throws, invokeLocalMethodAfter is skipped for this call and
					// decoding stops.
					case 3/*UUID*/: {
							final UUID uid = FastMeta.META_UUID.deserialize(context, input);
							ClientApiSafeChangeParentArguments arguments = new ClientApiSafeChangeParentArguments(uid);
							String[] argsNames = new String[]{"uid"};
							Object[] argsValues = new Object[]{uid};
							context.invokeLocalMethodBefore("changeParent", argsNames, argsValues);
							api.changeParent(arguments);
							context.invokeLocalMethodAfter("changeParent", null, argsNames, argsValues);
							break;
					}
					// Same single-UUID layout as ID 3; only the ID decides whether the value
					// reaches changeAlias or changeParent.
					case 4/*UUID*/: {
							final UUID alias = FastMeta.META_UUID.deserialize(context, input);
							ClientApiSafeChangeAliasArguments arguments = new ClientApiSafeChangeAliasArguments(alias);
							String[] argsNames = new String[]{"alias"};
							Object[] argsValues = new Object[]{alias};
							context.invokeLocalMethodBefore("changeAlias", argsNames, argsValues);
							api.changeAlias(arguments);
							context.invokeLocalMethodAfter("changeAlias", null, argsNames, argsValues);
							break;
					}
					// Frame: ID 5, a packed count, then that many UUIDs. The array is allocated
					// from the checked count first and filled one element at a time. If the buffer
					// holds fewer elements than it announces, the element decoder is what runs out
					// of input.
					case 5/*UUID[]*/: {
							final int arraySize = readArraySize(input);
							final UUID[] uids = new UUID[arraySize];
							for (int i = 0; i < arraySize; i++)
								uids[i] = FastMeta.META_UUID.deserialize(context, input);
							ClientApiSafeNewChildrenArguments arguments = new ClientApiSafeNewChildrenArguments(uids);
							String[] argsNames = new String[]{"uids"};
							Object[] argsValues = new Object[]{uids};
							context.invokeLocalMethodBefore("newChildren", argsNames, argsValues);
							api.newChildren(arguments);
							context.invokeLocalMethodAfter("newChildren", null, argsNames, argsValues);
							break;
					}
					// Array form of ID 20: a packed count followed by Message values, each decoded
					// by Message.META in sequence.
					case 6/*Message[]*/: {
							final int arraySize = readArraySize(input);
							final Message[] msg = new Message[arraySize];
							for (int i = 0; i < arraySize; i++)
								msg[i] = Message.META.deserialize(context, input);
							ClientApiSafeSendMessagesArguments arguments = new ClientApiSafeSendMessagesArguments(msg);
							String[] argsNames = new String[]{"msg"};
							Object[] argsValues = new Object[]{msg};
							context.invokeLocalMethodBefore("sendMessages", argsNames, argsValues);
							api.sendMessages(arguments);
							context.invokeLocalMethodAfter("sendMessages", null, argsNames, argsValues);
							break;
					}
					// A single ServerDescriptor with no count prefix; ID 8 carries the array form
					// of the same type.
					case 7/*ServerDescriptor*/: {
							final ServerDescriptor serverDescriptor = ServerDescriptor.META.deserialize(context, input);
							ClientApiSafeSendServerDescriptorArguments arguments = new ClientApiSafeSendServerDescriptorArguments(serverDescriptor);
							String[] argsNames = new String[]{"serverDescriptor"};
							Object[] argsValues = new Object[]{serverDescriptor};
							context.invokeLocalMethodBefore("sendServerDescriptor", argsNames, argsValues);
							api.sendServerDescriptor(arguments);
							context.invokeLocalMethodAfter("sendServerDescriptor", null, argsNames, argsValues);
							break;
					}
					// Array of ServerDescriptor values; readArraySize validates the count before
					// the array is created.
					case 8/*ServerDescriptor[]*/: {
							final int arraySize = readArraySize(input);
							final ServerDescriptor[] serverDescriptors = new ServerDescriptor[arraySize];
							for (int i = 0; i < arraySize; i++)
								serverDescriptors[i] = ServerDescriptor.META.deserialize(context, input);
							ClientApiSafeSendServerDescriptorsArguments arguments = new ClientApiSafeSendServerDescriptorsArguments(serverDescriptors);
							String[] argsNames = new String[]{"serverDescriptors"};
							Object[] argsValues = new Object[]{serverDescriptors};
							context.invokeLocalMethodBefore("sendServerDescriptors", argsNames, argsValues);
							api.sendServerDescriptors(arguments);
							context.invokeLocalMethodAfter("sendServerDescriptors", null, argsNames, argsValues);
							break;
					}
					// One UUIDAndCloud, decoded by its own META; ID 10 is the array form.
					case 9/*UUIDAndCloud*/: {
							final UUIDAndCloud uidAndCloud = UUIDAndCloud.META.deserialize(context, input);
							ClientApiSafeSendCloudArguments arguments = new ClientApiSafeSendCloudArguments(uidAndCloud);
							String[] argsNames = new String[]{"uidAndCloud"};
							Object[] argsValues = new Object[]{uidAndCloud};
							context.invokeLocalMethodBefore("sendCloud", argsNames, argsValues);
							api.sendCloud(arguments);
							context.invokeLocalMethodAfter("sendCloud", null, argsNames, argsValues);
							break;
					}
					// Array of UUIDAndCloud values with a packed count. A count of zero still
					// reaches sendClouds, with an empty array.
					case 10/*UUIDAndCloud[]*/: {
							final int arraySize = readArraySize(input);
							final UUIDAndCloud[] clouds = new UUIDAndCloud[arraySize];
							for (int i = 0; i < arraySize; i++)
								clouds[i] = UUIDAndCloud.META.deserialize(context, input);
							ClientApiSafeSendCloudsArguments arguments = new ClientApiSafeSendCloudsArguments(clouds);
							String[] argsNames = new String[]{"clouds"};
							Object[] argsValues = new Object[]{clouds};
							context.invokeLocalMethodBefore("sendClouds", argsNames, argsValues);
							api.sendClouds(arguments);
							context.invokeLocalMethodAfter("sendClouds", null, argsNames, argsValues);
							break;
					}
					// No payload: the frame is the ID byte alone, and the hooks receive empty name
					// and value arrays.
					case 11/*void*/: {
							ClientApiSafeRequestTelemetryArguments arguments = new ClientApiSafeRequestTelemetryArguments();
							String[] argsNames = new String[]{};
							Object[] argsValues = new Object[]{};
							context.invokeLocalMethodBefore("requestTelemetry", argsNames, argsValues);
							api.requestTelemetry(arguments);
							context.invokeLocalMethodAfter("requestTelemetry", null, argsNames, argsValues);
							break;
					}
					// Array of AccessGroup values with a packed count; ID 31 carries a single
					// group without a count.
					case 12/*AccessGroup[]*/: {
							final int arraySize = readArraySize(input);
							final AccessGroup[] groups = new AccessGroup[arraySize];
							for (int i = 0; i < arraySize; i++)
								groups[i] = AccessGroup.META.deserialize(context, input);
							ClientApiSafeSendAccessGroupsArguments arguments = new ClientApiSafeSendAccessGroupsArguments(groups);
							String[] argsNames = new String[]{"groups"};
							Object[] argsValues = new Object[]{groups};
							context.invokeLocalMethodBefore("sendAccessGroups", argsNames, argsValues);
							api.sendAccessGroups(arguments);
							context.invokeLocalMethodAfter("sendAccessGroups", null, argsNames, argsValues);
							break;
					}
					// IDs 13 to 18 share one layout: a UUID, a packed count, then that many UUIDs.
					// Only the ID tells them apart. A frame written with the wrong ID would decode
					// without error and be applied by a different method.
					case 13/*UUID, UUID[]*/: {
							final UUID uid = FastMeta.META_UUID.deserialize(context, input);
							final int arraySize = readArraySize(input);
							final UUID[] groups = new UUID[arraySize];
							for (int i = 0; i < arraySize; i++)
								groups[i] = FastMeta.META_UUID.deserialize(context, input);
							ClientApiSafeSendAccessGroupForClientArguments arguments = new ClientApiSafeSendAccessGroupForClientArguments(uid, groups);
							String[] argsNames = new String[]{"uid", "groups"};
							Object[] argsValues = new Object[]{uid, groups};
							context.invokeLocalMethodBefore("sendAccessGroupForClient", argsNames, argsValues);
							api.sendAccessGroupForClient(arguments);
							context.invokeLocalMethodAfter("sendAccessGroupForClient", null, argsNames, argsValues);
							break;
					}
					// Layout of ID 13; the leading UUID becomes id and the list becomes groups for
					// addItemsToAccessGroup.
					case 14/*UUID, UUID[]*/: {
							final UUID id = FastMeta.META_UUID.deserialize(context, input);
							final int arraySize = readArraySize(input);
							final UUID[] groups = new UUID[arraySize];
							for (int i = 0; i < arraySize; i++)
								groups[i] = FastMeta.META_UUID.deserialize(context, input);
							ClientApiSafeAddItemsToAccessGroupArguments arguments = new ClientApiSafeAddItemsToAccessGroupArguments(id, groups);
							String[] argsNames = new String[]{"id", "groups"};
							Object[] argsValues = new Object[]{id, groups};
							context.invokeLocalMethodBefore("addItemsToAccessGroup", argsNames, argsValues);
							api.addItemsToAccessGroup(arguments);
							context.invokeLocalMethodAfter("addItemsToAccessGroup", null, argsNames, argsValues);
							break;
					}
					// Layout of ID 13, routed to removeItemsFromAccessGroup with the leading UUID
					// as id.
					case 15/*UUID, UUID[]*/: {
							final UUID id = FastMeta.META_UUID.deserialize(context, input);
							final int arraySize = readArraySize(input);
							final UUID[] groups = new UUID[arraySize];
							for (int i = 0; i < arraySize; i++)
								groups[i] = FastMeta.META_UUID.deserialize(context, input);
							ClientApiSafeRemoveItemsFromAccessGroupArguments arguments = new ClientApiSafeRemoveItemsFromAccessGroupArguments(id, groups);
							String[] argsNames = new String[]{"id", "groups"};
							Object[] argsValues = new Object[]{id, groups};
							context.invokeLocalMethodBefore("removeItemsFromAccessGroup", argsNames, argsValues);
							api.removeItemsFromAccessGroup(arguments);
							context.invokeLocalMethodAfter("removeItemsFromAccessGroup", null, argsNames, argsValues);
							break;
					}
					// Layout of ID 13, routed to addAccessGroupsToClient; the leading UUID is
					// passed as uid.
					case 16/*UUID, UUID[]*/: {
							final UUID uid = FastMeta.META_UUID.deserialize(context, input);
							final int arraySize = readArraySize(input);
							final UUID[] groups = new UUID[arraySize];
							for (int i = 0; i < arraySize; i++)
								groups[i] = FastMeta.META_UUID.deserialize(context, input);
							ClientApiSafeAddAccessGroupsToClientArguments arguments = new ClientApiSafeAddAccessGroupsToClientArguments(uid, groups);
							String[] argsNames = new String[]{"uid", "groups"};
							Object[] argsValues = new Object[]{uid, groups};
							context.invokeLocalMethodBefore("addAccessGroupsToClient", argsNames, argsValues);
							api.addAccessGroupsToClient(arguments);
							context.invokeLocalMethodAfter("addAccessGroupsToClient", null, argsNames, argsValues);
							break;
					}
					// Layout of ID 13, routed to removeAccessGroupsFromClient.
					case 17/*UUID, UUID[]*/: {
							final UUID uid = FastMeta.META_UUID.deserialize(context, input);
							final int arraySize = readArraySize(input);
							final UUID[] groups = new UUID[arraySize];
							for (int i = 0; i < arraySize; i++)
								groups[i] = FastMeta.META_UUID.deserialize(context, input);
							ClientApiSafeRemoveAccessGroupsFromClientArguments arguments = new ClientApiSafeRemoveAccessGroupsFromClientArguments(uid, groups);
							String[] argsNames = new String[]{"uid", "groups"};
							Object[] argsValues = new Object[]{uid, groups};
							context.invokeLocalMethodBefore("removeAccessGroupsFromClient", argsNames, argsValues);
							api.removeAccessGroupsFromClient(arguments);
							context.invokeLocalMethodAfter("removeAccessGroupsFromClient", null, argsNames, argsValues);
							break;
					}
					// Layout of ID 13; the list is passed as accessedClients. ID 32 uses the same
					// bytes for sendAccessedClients.
					case 18/*UUID, UUID[]*/: {
							final UUID uid = FastMeta.META_UUID.deserialize(context, input);
							final int arraySize = readArraySize(input);
							final UUID[] accessedClients = new UUID[arraySize];
							for (int i = 0; i < arraySize; i++)
								accessedClients[i] = FastMeta.META_UUID.deserialize(context, input);
							ClientApiSafeSendAllAccessedClientsArguments arguments = new ClientApiSafeSendAllAccessedClientsArguments(uid, accessedClients);
							String[] argsNames = new String[]{"uid", "accessedClients"};
							Object[] argsValues = new Object[]{uid, accessedClients};
							context.invokeLocalMethodBefore("sendAllAccessedClients", argsNames, argsValues);
							api.sendAllAccessedClients(arguments);
							context.invokeLocalMethodAfter("sendAllAccessedClients", null, argsNames, argsValues);
							break;
					}
					// Array of AccessCheckResult values with a packed count; ID 33 instead carries
					// two UUIDs and a flag.
					case 19/*AccessCheckResult[]*/: {
							final int arraySize = readArraySize(input);
							final AccessCheckResult[] results = new AccessCheckResult[arraySize];
							for (int i = 0; i < arraySize; i++)
								results[i] = AccessCheckResult.META.deserialize(context, input);
							ClientApiSafeSendAccessCheckResultsArguments arguments = new ClientApiSafeSendAccessCheckResultsArguments(results);
							String[] argsNames = new String[]{"results"};
							Object[] argsValues = new Object[]{results};
							context.invokeLocalMethodBefore("sendAccessCheckResults", argsNames, argsValues);
							api.sendAccessCheckResults(arguments);
							context.invokeLocalMethodAfter("sendAccessCheckResults", null, argsNames, argsValues);
							break;
					}
					// A single Message with no count; ID 6 is the array form.
					case 20/*Message*/: {
							final Message msg = Message.META.deserialize(context, input);
							ClientApiSafeSendMessageArguments arguments = new ClientApiSafeSendMessageArguments(msg);
							String[] argsNames = new String[]{"msg"};
							Object[] argsValues = new Object[]{msg};
							context.invokeLocalMethodBefore("sendMessage", argsNames, argsValues);
							api.sendMessage(arguments);
							context.invokeLocalMethodAfter("sendMessage", null, argsNames, argsValues);
							break;
					}
					// Array of CloudConfig values with a packed count.
					case 21/*CloudConfig[]*/: {
							final int arraySize = readArraySize(input);
							final CloudConfig[] configs = new CloudConfig[arraySize];
							for (int i = 0; i < arraySize; i++)
								configs[i] = CloudConfig.META.deserialize(context, input);
							ClientApiSafeSendCloudConfigsArguments arguments = new ClientApiSafeSendCloudConfigsArguments(configs);
							String[] argsNames = new String[]{"configs"};
							Object[] argsValues = new Object[]{configs};
							context.invokeLocalMethodBefore("sendCloudConfigs", argsNames, argsValues);
							api.sendCloudConfigs(arguments);
							context.invokeLocalMethodAfter("sendCloudConfigs", null, argsNames, argsValues);
							break;
					}
					// A UUID followed by a ClientInteractionClientStream value. This is the frame
					// the proxy's clientInteraction writes, and openClientInteraction uses it to
					// carry data flushed by a nested context.
					case 22/*UUID, ClientInteractionClientStream*/: {
							final UUID uid = FastMeta.META_UUID.deserialize(context, input);
							final ClientInteractionClientStream stream = ClientInteractionClientStream.META.deserialize(context, input);
							ClientApiSafeClientInteractionArguments arguments = new ClientApiSafeClientInteractionArguments(uid, stream);
							String[] argsNames = new String[]{"uid", "stream"};
							Object[] argsValues = new Object[]{uid, stream};
							context.invokeLocalMethodBefore("clientInteraction", argsNames, argsValues);
							api.clientInteraction(arguments);
							context.invokeLocalMethodAfter("clientInteraction", null, argsNames, argsValues);
							break;
					}
					// One ProbeReport, decoded by ProbeReport.META.
					case 23/*ProbeReport*/: {
							final ProbeReport report = ProbeReport.META.deserialize(context, input);
							ClientApiSafeProbeReportArguments arguments = new ClientApiSafeProbeReportArguments(report);
							String[] argsNames = new String[]{"report"};
							Object[] argsValues = new Object[]{report};
							context.invokeLocalMethodBefore("probeReport", argsNames, argsValues);
							api.probeReport(arguments);
							context.invokeLocalMethodAfter("probeReport", null, argsNames, argsValues);
							break;
					}
					// Payload-free frame like ID 11; the hooks get empty arrays.
					case 24/*void*/: {
							ClientApiSafeSendPingAckArguments arguments = new ClientApiSafeSendPingAckArguments();
							String[] argsNames = new String[]{};
							Object[] argsValues = new Object[]{};
							context.invokeLocalMethodBefore("sendPingAck", argsNames, argsValues);
							api.sendPingAck(arguments);
							context.invokeLocalMethodAfter("sendPingAck", null, argsNames, argsValues);
							break;
					}
					// Two UUIDs in fixed order, owner first and groupId second. Both have the same
					// type, so a sender that swapped them would not be detected here.
					case 26/*UUID, UUID*/: {
							final UUID owner = FastMeta.META_UUID.deserialize(context, input);
							final UUID groupId = FastMeta.META_UUID.deserialize(context, input);
							ClientApiSafeSendNewAccessGroupIdArguments arguments = new ClientApiSafeSendNewAccessGroupIdArguments(owner, groupId);
							String[] argsNames = new String[]{"owner", "groupId"};
							Object[] argsValues = new Object[]{owner, groupId};
							context.invokeLocalMethodBefore("sendNewAccessGroupId", argsNames, argsValues);
							api.sendNewAccessGroupId(arguments);
							context.invokeLocalMethodAfter("sendNewAccessGroupId", null, argsNames, argsValues);
							break;
					}
					// Two UUIDs, then a flag byte. The flag is true only when the signed byte is
					// positive: 1 gives true, 0 gives false, and 0xFF reads as -1 and gives false.
					// The proxy writes only 1 or 0.
					case 27/*UUID, UUID, boolean*/: {
							final UUID groupId = FastMeta.META_UUID.deserialize(context, input);
							final UUID uid = FastMeta.META_UUID.deserialize(context, input);
							final boolean ok = input.readByte() > 0;
							ClientApiSafeSendAddToAccessGroupResultArguments arguments = new ClientApiSafeSendAddToAccessGroupResultArguments(groupId, uid, ok);
							String[] argsNames = new String[]{"groupId", "uid", "ok"};
							Object[] argsValues = new Object[]{groupId, uid, ok};
							context.invokeLocalMethodBefore("sendAddToAccessGroupResult", argsNames, argsValues);
							api.sendAddToAccessGroupResult(arguments);
							context.invokeLocalMethodAfter("sendAddToAccessGroupResult", null, argsNames, argsValues);
							break;
					}
					// Same UUID, UUID, flag layout as ID 27, and the same positive-byte rule for
					// the flag.
					case 28/*UUID, UUID, boolean*/: {
							final UUID groupId = FastMeta.META_UUID.deserialize(context, input);
							final UUID uid = FastMeta.META_UUID.deserialize(context, input);
							final boolean ok = input.readByte() > 0;
							ClientApiSafeSendRemoveFromAccessGroupResultArguments arguments = new ClientApiSafeSendRemoveFromAccessGroupResultArguments(groupId, uid, ok);
							String[] argsNames = new String[]{"groupId", "uid", "ok"};
							Object[] argsValues = new Object[]{groupId, uid, ok};
							context.invokeLocalMethodBefore("sendRemoveFromAccessGroupResult", argsNames, argsValues);
							api.sendRemoveFromAccessGroupResult(arguments);
							context.invokeLocalMethodAfter("sendRemoveFromAccessGroupResult", null, argsNames, argsValues);
							break;
					}
					// A single UUID, read the same way as ID 3.
					case 29/*UUID*/: {
							final UUID uid = FastMeta.META_UUID.deserialize(context, input);
							ClientApiSafeSendAccessCheckAckArguments arguments = new ClientApiSafeSendAccessCheckAckArguments(uid);
							String[] argsNames = new String[]{"uid"};
							Object[] argsValues = new Object[]{uid};
							context.invokeLocalMethodBefore("sendAccessCheckAck", argsNames, argsValues);
							api.sendAccessCheckAck(arguments);
							context.invokeLocalMethodAfter("sendAccessCheckAck", null, argsNames, argsValues);
							break;
					}
					// A UUID, then a counted UUID list, in the same layout as IDs 13 to 18; the
					// list is passed as groupIds.
					case 30/*UUID, UUID[]*/: {
							final UUID uid = FastMeta.META_UUID.deserialize(context, input);
							final int arraySize = readArraySize(input);
							final UUID[] groupIds = new UUID[arraySize];
							for (int i = 0; i < arraySize; i++)
								groupIds[i] = FastMeta.META_UUID.deserialize(context, input);
							ClientApiSafeSendAccessGroupsOfClientArguments arguments = new ClientApiSafeSendAccessGroupsOfClientArguments(uid, groupIds);
							String[] argsNames = new String[]{"uid", "groupIds"};
							Object[] argsValues = new Object[]{uid, groupIds};
							context.invokeLocalMethodBefore("sendAccessGroupsOfClient", argsNames, argsValues);
							api.sendAccessGroupsOfClient(arguments);
							context.invokeLocalMethodAfter("sendAccessGroupsOfClient", null, argsNames, argsValues);
							break;
					}
					// One AccessGroup without a count prefix.
					case 31/*AccessGroup*/: {
							final AccessGroup group = AccessGroup.META.deserialize(context, input);
							ClientApiSafeSendAccessGroupArguments arguments = new ClientApiSafeSendAccessGroupArguments(group);
							String[] argsNames = new String[]{"group"};
							Object[] argsValues = new Object[]{group};
							context.invokeLocalMethodBefore("sendAccessGroup", argsNames, argsValues);
							api.sendAccessGroup(arguments);
							context.invokeLocalMethodAfter("sendAccessGroup", null, argsNames, argsValues);
							break;
					}
					// A UUID, then a counted UUID list, identical in bytes to ID 18 but dispatched
					// to sendAccessedClients.
					case 32/*UUID, UUID[]*/: {
							final UUID uid = FastMeta.META_UUID.deserialize(context, input);
							final int arraySize = readArraySize(input);
							final UUID[] clients = new UUID[arraySize];
							for (int i = 0; i < arraySize; i++)
								clients[i] = FastMeta.META_UUID.deserialize(context, input);
							ClientApiSafeSendAccessedClientsArguments arguments = new ClientApiSafeSendAccessedClientsArguments(uid, clients);
							String[] argsNames = new String[]{"uid", "clients"};
							Object[] argsValues = new Object[]{uid, clients};
							context.invokeLocalMethodBefore("sendAccessedClients", argsNames, argsValues);
							api.sendAccessedClients(arguments);
							context.invokeLocalMethodAfter("sendAccessedClients", null, argsNames, argsValues);
							break;
					}
					// Two UUIDs and a flag byte, decoded with the positive-byte rule of ID 27.
					case 33/*UUID, UUID, boolean*/: {
							final UUID uid1 = FastMeta.META_UUID.deserialize(context, input);
							final UUID uid2 = FastMeta.META_UUID.deserialize(context, input);
							final boolean ok = input.readByte() > 0;
							ClientApiSafeSendAccessCheckResult2Arguments arguments = new ClientApiSafeSendAccessCheckResult2Arguments(uid1, uid2, ok);
							String[] argsNames = new String[]{"uid1", "uid2", "ok"};
							Object[] argsValues = new Object[]{uid1, uid2, ok};
							context.invokeLocalMethodBefore("sendAccessCheckResult2", argsNames, argsValues);
							api.sendAccessCheckResult2(arguments);
							context.invokeLocalMethodAfter("sendAccessCheckResult2", null, argsNames, argsValues);
							break;
					}
					// A UUID, then a counted ClientActivity array. The count is checked against
					// the bytes left after the UUID has been consumed.
					case 34/*UUID, ClientActivity[]*/: {
							final UUID uid = FastMeta.META_UUID.deserialize(context, input);
							final int arraySize = readArraySize(input);
							final ClientActivity[] activities = new ClientActivity[arraySize];
							for (int i = 0; i < arraySize; i++)
								activities[i] = ClientActivity.META.deserialize(context, input);
							ClientApiSafeSendClientActivityArguments arguments = new ClientApiSafeSendClientActivityArguments(uid, activities);
							String[] argsNames = new String[]{"uid", "activities"};
							Object[] argsValues = new Object[]{uid, activities};
							context.invokeLocalMethodBefore("sendClientActivity", argsNames, argsValues);
							api.sendClientActivity(arguments);
							context.invokeLocalMethodAfter("sendClientActivity", null, argsNames, argsValues);
							break;
					}
					// A UUID, then a counted ClientLogEntry array, each element decoded by
					// ClientLogEntry.META.
					case 35/*UUID, ClientLogEntry[]*/: {
							final UUID uid = FastMeta.META_UUID.deserialize(context, input);
							final int arraySize = readArraySize(input);
							final ClientLogEntry[] logs = new ClientLogEntry[arraySize];
							for (int i = 0; i < arraySize; i++)
								logs[i] = ClientLogEntry.META.deserialize(context, input);
							ClientApiSafeSendClientLogsArguments arguments = new ClientApiSafeSendClientLogsArguments(uid, logs);
							String[] argsNames = new String[]{"uid", "logs"};
							Object[] argsValues = new Object[]{uid, logs};
							context.invokeLocalMethodBefore("sendClientLogs", argsNames, argsValues);
							api.sendClientLogs(arguments);
							context.invokeLocalMethodAfter("sendClientLogs", null, argsNames, argsValues);
							break;
					}
					// A UUID, then a counted ClientConnectionInfo array.
					case 36/*UUID, ClientConnectionInfo[]*/: {
							final UUID uid = FastMeta.META_UUID.deserialize(context, input);
							final int arraySize = readArraySize(input);
							final ClientConnectionInfo[] connections = new ClientConnectionInfo[arraySize];
							for (int i = 0; i < arraySize; i++)
								connections[i] = ClientConnectionInfo.META.deserialize(context, input);
							ClientApiSafeSendClientConnectionsArguments arguments = new ClientApiSafeSendClientConnectionsArguments(uid, connections);
							String[] argsNames = new String[]{"uid", "connections"};
							Object[] argsValues = new Object[]{uid, connections};
							context.invokeLocalMethodBefore("sendClientConnections", argsNames, argsValues);
							api.sendClientConnections(arguments);
							context.invokeLocalMethodAfter("sendClientConnections", null, argsNames, argsValues);
							break;
					}
					// A UUID, then a counted MessageInfo array.
					case 37/*UUID, MessageInfo[]*/: {
							final UUID uid = FastMeta.META_UUID.deserialize(context, input);
							final int arraySize = readArraySize(input);
							final MessageInfo[] messages = new MessageInfo[arraySize];
							for (int i = 0; i < arraySize; i++)
								messages[i] = MessageInfo.META.deserialize(context, input);
							ClientApiSafeSendClientMessagesArguments arguments = new ClientApiSafeSendClientMessagesArguments(uid, messages);
							String[] argsNames = new String[]{"uid", "messages"};
							Object[] argsValues = new Object[]{uid, messages};
							context.invokeLocalMethodBefore("sendClientMessages", argsNames, argsValues);
							api.sendClientMessages(arguments);
							context.invokeLocalMethodAfter("sendClientMessages", null, argsNames, argsValues);
							break;
					}
					// A UUID followed by one Uap value, decoded by Uap.META.
					case 38/*UUID, Uap*/: {
							final UUID uid = FastMeta.META_UUID.deserialize(context, input);
							final Uap uap = Uap.META.deserialize(context, input);
							ClientApiSafeSendUapArguments arguments = new ClientApiSafeSendUapArguments(uid, uap);
							String[] argsNames = new String[]{"uid", "uap"};
							Object[] argsValues = new Object[]{uid, uap};
							context.invokeLocalMethodBefore("sendUap", argsNames, argsValues);
							api.sendUap(arguments);
							context.invokeLocalMethodAfter("sendUap", null, argsNames, argsValues);
							break;
					}
					// A UUID followed by one WebRtcSession value.
					case 39/*UUID, WebRtcSession*/: {
							final UUID uid = FastMeta.META_UUID.deserialize(context, input);
							final WebRtcSession session = WebRtcSession.META.deserialize(context, input);
							ClientApiSafeSendWebRtcSessionArguments arguments = new ClientApiSafeSendWebRtcSessionArguments(uid, session);
							String[] argsNames = new String[]{"uid", "session"};
							Object[] argsValues = new Object[]{uid, session};
							context.invokeLocalMethodBefore("sendWebRtcSession", argsNames, argsValues);
							api.sendWebRtcSession(arguments);
							context.invokeLocalMethodAfter("sendWebRtcSession", null, argsNames, argsValues);
							break;
					}
					// Array of ServerDescriptorWithGeo values with a packed count.
					case 40/*ServerDescriptorWithGeo[]*/: {
							final int arraySize = readArraySize(input);
							final ServerDescriptorWithGeo[] servers = new ServerDescriptorWithGeo[arraySize];
							for (int i = 0; i < arraySize; i++)
								servers[i] = ServerDescriptorWithGeo.META.deserialize(context, input);
							ClientApiSafeSendServersArguments arguments = new ClientApiSafeSendServersArguments(servers);
							String[] argsNames = new String[]{"servers"};
							Object[] argsValues = new Object[]{servers};
							context.invokeLocalMethodBefore("sendServers", argsNames, argsValues);
							api.sendServers(arguments);
							context.invokeLocalMethodAfter("sendServers", null, argsNames, argsValues);
							break;
					}
					// A UUID followed by one ClientTiming value.
					case 41/*UUID, ClientTiming*/: {
							final UUID uid = FastMeta.META_UUID.deserialize(context, input);
							final ClientTiming timing = ClientTiming.META.deserialize(context, input);
							ClientApiSafeSendClientTimingArguments arguments = new ClientApiSafeSendClientTimingArguments(uid, timing);
							String[] argsNames = new String[]{"uid", "timing"};
							Object[] argsValues = new Object[]{uid, timing};
							context.invokeLocalMethodBefore("sendClientTiming", argsNames, argsValues);
							api.sendClientTiming(arguments);
							context.invokeLocalMethodAfter("sendClientTiming", null, argsNames, argsValues);
							break;
					}
					// Payload-free frame; only the ID byte is consumed.
					case 42/*void*/: {
							ClientApiSafeSendSelfDestructAckArguments arguments = new ClientApiSafeSendSelfDestructAckArguments();
							String[] argsNames = new String[]{};
							Object[] argsValues = new Object[]{};
							context.invokeLocalMethodBefore("sendSelfDestructAck", argsNames, argsValues);
							api.sendSelfDestructAck(arguments);
							context.invokeLocalMethodAfter("sendSelfDestructAck", null, argsNames, argsValues);
							break;
					}
					// Payload-free frame; only the ID byte is consumed.
					case 43/*void*/: {
							ClientApiSafeSendOpenReceiveWindowAckArguments arguments = new ClientApiSafeSendOpenReceiveWindowAckArguments();
							String[] argsNames = new String[]{};
							Object[] argsValues = new Object[]{};
							context.invokeLocalMethodBefore("sendOpenReceiveWindowAck", argsNames, argsValues);
							api.sendOpenReceiveWindowAck(arguments);
							context.invokeLocalMethodAfter("sendOpenReceiveWindowAck", null, argsNames, argsValues);
							break;
					}
					// A single UUID, passed to sendAlias, in the same layout as ID 4.
					case 44/*UUID*/: {
							final UUID alias = FastMeta.META_UUID.deserialize(context, input);
							ClientApiSafeSendAliasArguments arguments = new ClientApiSafeSendAliasArguments(alias);
							String[] argsNames = new String[]{"alias"};
							Object[] argsValues = new Object[]{alias};
							context.invokeLocalMethodBefore("sendAlias", argsNames, argsValues);
							api.sendAlias(arguments);
							context.invokeLocalMethodAfter("sendAlias", null, argsNames, argsValues);
							break;
					}
					// Payload-free frame; only the ID byte is consumed.
					case 45/*void*/: {
							ClientApiSafeSendSetAliasAckArguments arguments = new ClientApiSafeSendSetAliasAckArguments();
							String[] argsNames = new String[]{};
							Object[] argsValues = new Object[]{};
							context.invokeLocalMethodBefore("sendSetAliasAck", argsNames, argsValues);
							api.sendSetAliasAck(arguments);
							context.invokeLocalMethodAfter("sendSetAliasAck", null, argsNames, argsValues);
							break;
					}
					// Two independent counted arrays: keys first, signs second. Each count is
					// validated on its own, the second against the bytes left after all keys are
					// decoded. Nothing here requires the two counts to be equal.
					case 71/*KeySignPublic[], Sign[]*/: {
							final int keysSize = readArraySize(input);
							final KeySignPublic[] keys = new KeySignPublic[keysSize];
							for (int i = 0; i < keysSize; i++)
								keys[i] = KeySignPublic.META.deserialize(context, input);
							final int signsSize = readArraySize(input);
							final Sign[] signs = new Sign[signsSize];
							for (int i = 0; i < signsSize; i++)
								signs[i] = Sign.META.deserialize(context, input);
							ClientApiSafeSendSignedUidArguments arguments = new ClientApiSafeSendSignedUidArguments(keys, signs);
							String[] argsNames = new String[]{"keys", "signs"};
							Object[] argsValues = new Object[]{keys, signs};
							context.invokeLocalMethodBefore("sendSignedUid", argsNames, argsValues);
							api.sendSignedUid(arguments);
							context.invokeLocalMethodAfter("sendSignedUid", null, argsNames, argsValues);
							break;
					}
					// Any ID not listed above stops decoding by throwing
					// SecurityConnectionDropException, and the bytes after that ID are not read.
					default:
						throw new SecurityConnectionDropException("Unknown command ID: " + commandId);
					}
					// After each command the context may report a switch to another API. When it
					// does, the remaining bytes belong to that API's command table. They are
					// passed to its makeLocal, but only if any remain, and this loop returns
					// rather than reading them as ClientApiSafe frames. Without a switch the loop
					// reads the next ID byte.
					FastMetaApi<?, ?> switchedMeta = context.applyLocalApiSwitch();
					if (null != switchedMeta) {
						if (input.isReadable())
							switchedMeta.makeLocal(context, input);
						return;
					}
				}
			}

			// Lists exactly the IDs that makeLocal decodes. When a command is added or removed,
			// both switches must change together, or this method and the decoder will disagree
			// about which IDs exist.
			@Override public boolean isValidCommand(int commandId) {
				switch (commandId) {
				case 3/*UUID*/:
				case 4/*UUID*/:
				case 5/*UUID[]*/:
				case 6/*Message[]*/:
				case 7/*ServerDescriptor*/:
				case 8/*ServerDescriptor[]*/:
				case 9/*UUIDAndCloud*/:
				case 10/*UUIDAndCloud[]*/:
				case 11/*void*/:
				case 12/*AccessGroup[]*/:
				case 13/*UUID, UUID[]*/:
				case 14/*UUID, UUID[]*/:
				case 15/*UUID, UUID[]*/:
				case 16/*UUID, UUID[]*/:
				case 17/*UUID, UUID[]*/:
				case 18/*UUID, UUID[]*/:
				case 19/*AccessCheckResult[]*/:
				case 20/*Message*/:
				case 21/*CloudConfig[]*/:
				case 22/*UUID, ClientInteractionClientStream*/:
				case 23/*ProbeReport*/:
				case 24/*void*/:
				case 26/*UUID, UUID*/:
				case 27/*UUID, UUID, boolean*/:
				case 28/*UUID, UUID, boolean*/:
				case 29/*UUID*/:
				case 30/*UUID, UUID[]*/:
				case 31/*AccessGroup*/:
				case 32/*UUID, UUID[]*/:
				case 33/*UUID, UUID, boolean*/:
				case 34/*UUID, ClientActivity[]*/:
				case 35/*UUID, ClientLogEntry[]*/:
				case 36/*UUID, ClientConnectionInfo[]*/:
				case 37/*UUID, MessageInfo[]*/:
				case 38/*UUID, Uap*/:
				case 39/*UUID, WebRtcSession*/:
				case 40/*ServerDescriptorWithGeo[]*/:
				case 41/*UUID, ClientTiming*/:
				case 42/*void*/:
				case 43/*void*/:
				case 44/*UUID*/:
				case 45/*void*/:
				case 71/*KeySignPublic[], Sign[]*/:
					return true;
				default:
					return false;
				}
			}

			// Builds a proxy bound to the given context. Each call creates its own buffer, writes
			// the ID byte and the arguments in the order makeLocal reads them, and reports the
			// call through invokeRemoteMethodAfter with a null result. The buffer is then queued
			// with sendToRemote as a LazyPacket. The hook runs before the arguments are
			// serialized, so a null array, which throws NullPointerException at .length, fails
			// after the hook has seen the call and before anything is sent.
			@Override public ClientApiSafeRemote makeRemote(MetaContext localApi) {
				return new ClientApiSafeRemote() {
					// Returns the context the proxy was created with, which every method below
					// uses for hooks, serialization and sending.
					@Override public MetaContext getFastMetaContext() {
						return localApi;
					}

					// Writes byte 3, then the UUID, which case 3 of makeLocal reads back.
					@Override public void changeParent(UUID uid) {
						final DataInOut dataOut = new DataInOut();
						dataOut.writeByte(3);
						String[] argsNames = new String[]{"uid"};
						Object[] argsValues = new Object[]{uid};
						localApi.invokeRemoteMethodAfter("changeParent", null, argsNames, argsValues);
						FastMeta.META_UUID.serialize(localApi, uid, dataOut);
						// The packet reports the buffer's readable byte count as its size and
						// writes the buffer into the outgoing stream when serialized. The buffer
						// is local to this call, so separate calls never share one.
						localApi.sendToRemote(new LazyPacket() {
							@Override public int size() {
								return dataOut.getSizeForRead();
							}

							@Override public void serialize(DataOut _o) {
								_o.write(dataOut);
							}
						});
					}

					// Writes byte 4, then the alias UUID.
					@Override public void changeAlias(UUID alias) {
						final DataInOut dataOut = new DataInOut();
						dataOut.writeByte(4);
						String[] argsNames = new String[]{"alias"};
						Object[] argsValues = new Object[]{alias};
						localApi.invokeRemoteMethodAfter("changeAlias", null, argsNames, argsValues);
						FastMeta.META_UUID.serialize(localApi, alias, dataOut);
						localApi.sendToRemote(new LazyPacket() {
							@Override public int size() {
								return dataOut.getSizeForRead();
							}

							@Override public void serialize(DataOut _o) {
								_o.write(dataOut);
							}
						});
					}

					// Writes byte 5, the element count through SerializerPackNumber, then each
					// UUID, which is what readArraySize and the element loop expect. Example: two
					// UUIDs give byte 5, the packed value 2, then both UUIDs in array order.
					@Override public void newChildren(UUID[] uids) {
						final DataInOut dataOut = new DataInOut();
						dataOut.writeByte(5);
						String[] argsNames = new String[]{"uids"};
						Object[] argsValues = new Object[]{uids};
						localApi.invokeRemoteMethodAfter("newChildren", null, argsNames, argsValues);
						SerializerPackNumber.INSTANCE.put(dataOut, uids.length);
						for (UUID element : uids)
							FastMeta.META_UUID.serialize(localApi, element, dataOut);
						localApi.sendToRemote(new LazyPacket() {
							@Override public int size() {
								return dataOut.getSizeForRead();
							}

							@Override public void serialize(DataOut _o) {
								_o.write(dataOut);
							}
						});
					}

					// Writes byte 6, the packed count, then each Message through Message.META.
					@Override public void sendMessages(Message[] msg) {
						final DataInOut dataOut = new DataInOut();
						dataOut.writeByte(6);
						String[] argsNames = new String[]{"msg"};
						Object[] argsValues = new Object[]{msg};
						localApi.invokeRemoteMethodAfter("sendMessages", null, argsNames, argsValues);
						SerializerPackNumber.INSTANCE.put(dataOut, msg.length);
						for (Message element : msg)
							Message.META.serialize(localApi, element, dataOut);
						localApi.sendToRemote(new LazyPacket() {
							@Override public int size() {
								return dataOut.getSizeForRead();
							}

							@Override public void serialize(DataOut _o) {
								_o.write(dataOut);
							}
						});
					}

					// Writes byte 7, then one ServerDescriptor with no count.
					@Override public void sendServerDescriptor(ServerDescriptor serverDescriptor) {
						final DataInOut dataOut = new DataInOut();
						dataOut.writeByte(7);
						String[] argsNames = new String[]{"serverDescriptor"};
						Object[] argsValues = new Object[]{serverDescriptor};
						localApi.invokeRemoteMethodAfter("sendServerDescriptor", null, argsNames, argsValues);
						ServerDescriptor.META.serialize(localApi, serverDescriptor, dataOut);
						localApi.sendToRemote(new LazyPacket() {
							@Override public int size() {
								return dataOut.getSizeForRead();
							}

							@Override public void serialize(DataOut _o) {
								_o.write(dataOut);
							}
						});
					}

					// Writes byte 8, the packed count, then each ServerDescriptor.
					@Override public void sendServerDescriptors(ServerDescriptor[] serverDescriptors) {
						final DataInOut dataOut = new DataInOut();
						dataOut.writeByte(8);
						String[] argsNames = new String[]{"serverDescriptors"};
						Object[] argsValues = new Object[]{serverDescriptors};
						localApi.invokeRemoteMethodAfter("sendServerDescriptors", null, argsNames, argsValues);
						SerializerPackNumber.INSTANCE.put(dataOut, serverDescriptors.length);
						for (ServerDescriptor element : serverDescriptors)
							ServerDescriptor.META.serialize(localApi, element, dataOut);
						localApi.sendToRemote(new LazyPacket() {
							@Override public int size() {
								return dataOut.getSizeForRead();
							}

							@Override public void serialize(DataOut _o) {
								_o.write(dataOut);
							}
						});
					}

					// Writes byte 9, then one UUIDAndCloud.
					@Override public void sendCloud(UUIDAndCloud uidAndCloud) {
						final DataInOut dataOut = new DataInOut();
						dataOut.writeByte(9);
						String[] argsNames = new String[]{"uidAndCloud"};
						Object[] argsValues = new Object[]{uidAndCloud};
						localApi.invokeRemoteMethodAfter("sendCloud", null, argsNames, argsValues);
						UUIDAndCloud.META.serialize(localApi, uidAndCloud, dataOut);
						localApi.sendToRemote(new LazyPacket() {
							@Override public int size() {
								return dataOut.getSizeForRead();
							}

							@Override public void serialize(DataOut _o) {
								_o.write(dataOut);
							}
						});
					}

					// Writes byte 10, the packed count, then each UUIDAndCloud.
					@Override public void sendClouds(UUIDAndCloud[] clouds) {
						final DataInOut dataOut = new DataInOut();
						dataOut.writeByte(10);
						String[] argsNames = new String[]{"clouds"};
						Object[] argsValues = new Object[]{clouds};
						localApi.invokeRemoteMethodAfter("sendClouds", null, argsNames, argsValues);
						SerializerPackNumber.INSTANCE.put(dataOut, clouds.length);
						for (UUIDAndCloud element : clouds)
							UUIDAndCloud.META.serialize(localApi, element, dataOut);
						localApi.sendToRemote(new LazyPacket() {
							@Override public int size() {
								return dataOut.getSizeForRead();
							}

							@Override public void serialize(DataOut _o) {
								_o.write(dataOut);
							}
						});
					}

					// The frame is only the byte 11; there are no arguments to serialize.
					@Override public void requestTelemetry() {
						final DataInOut dataOut = new DataInOut();
						dataOut.writeByte(11);
						String[] argsNames = new String[]{};
						Object[] argsValues = new Object[]{};
						localApi.invokeRemoteMethodAfter("requestTelemetry", null, argsNames, argsValues);
						localApi.sendToRemote(new LazyPacket() {
							@Override public int size() {
								return dataOut.getSizeForRead();
							}

							@Override public void serialize(DataOut _o) {
								_o.write(dataOut);
							}
						});
					}

					// Writes byte 12, the packed count, then each AccessGroup.
					@Override public void sendAccessGroups(AccessGroup[] groups) {
						final DataInOut dataOut = new DataInOut();
						dataOut.writeByte(12);
						String[] argsNames = new String[]{"groups"};
						Object[] argsValues = new Object[]{groups};
						localApi.invokeRemoteMethodAfter("sendAccessGroups", null, argsNames, argsValues);
						SerializerPackNumber.INSTANCE.put(dataOut, groups.length);
						for (AccessGroup element : groups)
							AccessGroup.META.serialize(localApi, element, dataOut);
						localApi.sendToRemote(new LazyPacket() {
							@Override public int size() {
								return dataOut.getSizeForRead();
							}

							@Override public void serialize(DataOut _o) {
								_o.write(dataOut);
							}
						});
					}

					// Writes byte 13, the UUID, the packed count of groups, then each group UUID.
					// The UUID must come before the count because makeLocal reads it first.
					@Override public void sendAccessGroupForClient(UUID uid, UUID[] groups) {
						final DataInOut dataOut = new DataInOut();
						dataOut.writeByte(13);
						String[] argsNames = new String[]{"uid", "groups"};
						Object[] argsValues = new Object[]{uid, groups};
						localApi.invokeRemoteMethodAfter("sendAccessGroupForClient", null, argsNames, argsValues);
						FastMeta.META_UUID.serialize(localApi, uid, dataOut);
						SerializerPackNumber.INSTANCE.put(dataOut, groups.length);
						for (UUID element : groups)
							FastMeta.META_UUID.serialize(localApi, element, dataOut);
						localApi.sendToRemote(new LazyPacket() {
							@Override public int size() {
								return dataOut.getSizeForRead();
							}

							@Override public void serialize(DataOut _o) {
								_o.write(dataOut);
							}
						});
					}

					// Writes byte 14 with the ID 13 layout: id, then the counted groups list.
					@Override public void addItemsToAccessGroup(UUID id, UUID[] groups) {
						final DataInOut dataOut = new DataInOut();
						dataOut.writeByte(14);
						String[] argsNames = new String[]{"id", "groups"};
						Object[] argsValues = new Object[]{id, groups};
						localApi.invokeRemoteMethodAfter("addItemsToAccessGroup", null, argsNames, argsValues);
						FastMeta.META_UUID.serialize(localApi, id, dataOut);
						SerializerPackNumber.INSTANCE.put(dataOut, groups.length);
						for (UUID element : groups)
							FastMeta.META_UUID.serialize(localApi, element, dataOut);
						localApi.sendToRemote(new LazyPacket() {
							@Override public int size() {
								return dataOut.getSizeForRead();
							}

							@Override public void serialize(DataOut _o) {
								_o.write(dataOut);
							}
						});
					}

					// Writes byte 15 with the ID 13 layout: id, then the counted groups list.
					@Override public void removeItemsFromAccessGroup(UUID id, UUID[] groups) {
						final DataInOut dataOut = new DataInOut();
						dataOut.writeByte(15);
						String[] argsNames = new String[]{"id", "groups"};
						Object[] argsValues = new Object[]{id, groups};
						localApi.invokeRemoteMethodAfter("removeItemsFromAccessGroup", null, argsNames, argsValues);
						FastMeta.META_UUID.serialize(localApi, id, dataOut);
						SerializerPackNumber.INSTANCE.put(dataOut, groups.length);
						for (UUID element : groups)
							FastMeta.META_UUID.serialize(localApi, element, dataOut);
						localApi.sendToRemote(new LazyPacket() {
							@Override public int size() {
								return dataOut.getSizeForRead();
							}

							@Override public void serialize(DataOut _o) {
								_o.write(dataOut);
							}
						});
					}

					// Writes byte 16 with the ID 13 layout: uid, then the counted groups list.
					@Override public void addAccessGroupsToClient(UUID uid, UUID[] groups) {
						final DataInOut dataOut = new DataInOut();
						dataOut.writeByte(16);
						String[] argsNames = new String[]{"uid", "groups"};
						Object[] argsValues = new Object[]{uid, groups};
						localApi.invokeRemoteMethodAfter("addAccessGroupsToClient", null, argsNames, argsValues);
						FastMeta.META_UUID.serialize(localApi, uid, dataOut);
						SerializerPackNumber.INSTANCE.put(dataOut, groups.length);
						for (UUID element : groups)
							FastMeta.META_UUID.serialize(localApi, element, dataOut);
						localApi.sendToRemote(new LazyPacket() {
							@Override public int size() {
								return dataOut.getSizeForRead();
							}

							@Override public void serialize(DataOut _o) {
								_o.write(dataOut);
							}
						});
					}

					// Writes byte 17 with the ID 13 layout: uid, then the counted groups list.
					@Override public void removeAccessGroupsFromClient(UUID uid, UUID[] groups) {
						final DataInOut dataOut = new DataInOut();
						dataOut.writeByte(17);
						String[] argsNames = new String[]{"uid", "groups"};
						Object[] argsValues = new Object[]{uid, groups};
						localApi.invokeRemoteMethodAfter("removeAccessGroupsFromClient", null, argsNames, argsValues);
						FastMeta.META_UUID.serialize(localApi, uid, dataOut);
						SerializerPackNumber.INSTANCE.put(dataOut, groups.length);
						for (UUID element : groups)
							FastMeta.META_UUID.serialize(localApi, element, dataOut);
						localApi.sendToRemote(new LazyPacket() {
							@Override public int size() {
								return dataOut.getSizeForRead();
							}

							@Override public void serialize(DataOut _o) {
								_o.write(dataOut);
							}
						});
					}

					// Writes byte 18, the uid, then the counted accessedClients list.
					@Override public void sendAllAccessedClients(UUID uid, UUID[] accessedClients) {
						final DataInOut dataOut = new DataInOut();
						dataOut.writeByte(18);
						String[] argsNames = new String[]{"uid", "accessedClients"};
						Object[] argsValues = new Object[]{uid, accessedClients};
						localApi.invokeRemoteMethodAfter("sendAllAccessedClients", null, argsNames, argsValues);
						FastMeta.META_UUID.serialize(localApi, uid, dataOut);
						SerializerPackNumber.INSTANCE.put(dataOut, accessedClients.length);
						for (UUID element : accessedClients)
							FastMeta.META_UUID.serialize(localApi, element, dataOut);
						localApi.sendToRemote(new LazyPacket() {
							@Override public int size() {
								return dataOut.getSizeForRead();
							}

							@Override public void serialize(DataOut _o) {
								_o.write(dataOut);
							}
						});
					}

					// Writes byte 19, the packed count, then each AccessCheckResult.
					@Override public void sendAccessCheckResults(AccessCheckResult[] results) {
						final DataInOut dataOut = new DataInOut();
						dataOut.writeByte(19);
						String[] argsNames = new String[]{"results"};
						Object[] argsValues = new Object[]{results};
						localApi.invokeRemoteMethodAfter("sendAccessCheckResults", null, argsNames, argsValues);
						SerializerPackNumber.INSTANCE.put(dataOut, results.length);
						for (AccessCheckResult element : results)
							AccessCheckResult.META.serialize(localApi, element, dataOut);
						localApi.sendToRemote(new LazyPacket() {
							@Override public int size() {
								return dataOut.getSizeForRead();
							}

							@Override public void serialize(DataOut _o) {
								_o.write(dataOut);
							}
						});
					}

					// Writes byte 20, then one Message with no count.
					@Override public void sendMessage(Message msg) {
						final DataInOut dataOut = new DataInOut();
						dataOut.writeByte(20);
						String[] argsNames = new String[]{"msg"};
						Object[] argsValues = new Object[]{msg};
						localApi.invokeRemoteMethodAfter("sendMessage", null, argsNames, argsValues);
						Message.META.serialize(localApi, msg, dataOut);
						localApi.sendToRemote(new LazyPacket() {
							@Override public int size() {
								return dataOut.getSizeForRead();
							}

							@Override public void serialize(DataOut _o) {
								_o.write(dataOut);
							}
						});
					}

					// Writes byte 21, the packed count, then each CloudConfig.
					@Override public void sendCloudConfigs(CloudConfig[] configs) {
						final DataInOut dataOut = new DataInOut();
						dataOut.writeByte(21);
						String[] argsNames = new String[]{"configs"};
						Object[] argsValues = new Object[]{configs};
						localApi.invokeRemoteMethodAfter("sendCloudConfigs", null, argsNames, argsValues);
						SerializerPackNumber.INSTANCE.put(dataOut, configs.length);
						for (CloudConfig element : configs)
							CloudConfig.META.serialize(localApi, element, dataOut);
						localApi.sendToRemote(new LazyPacket() {
							@Override public int size() {
								return dataOut.getSizeForRead();
							}

							@Override public void serialize(DataOut _o) {
								_o.write(dataOut);
							}
						});
					}

					// Writes byte 22, the UUID, then the stream value. openClientInteraction
					// routes flushed data through this method.
					@Override public void clientInteraction(UUID uid, ClientInteractionClientStream stream) {
						final DataInOut dataOut = new DataInOut();
						dataOut.writeByte(22);
						String[] argsNames = new String[]{"uid", "stream"};
						Object[] argsValues = new Object[]{uid, stream};
						localApi.invokeRemoteMethodAfter("clientInteraction", null, argsNames, argsValues);
						FastMeta.META_UUID.serialize(localApi, uid, dataOut);
						ClientInteractionClientStream.META.serialize(localApi, stream, dataOut);
						localApi.sendToRemote(new LazyPacket() {
							@Override public int size() {
								return dataOut.getSizeForRead();
							}

							@Override public void serialize(DataOut _o) {
								_o.write(dataOut);
							}
						});
					}

					// Opens a nested API that rides on command 22. The callback given to
					// findContext takes c and registers a flush handler on it. That handler
					// converts each flushed data block with converter and sends it as
					// clientInteraction(uid, ClientInteractionClientStream.Out.send(...)). The
					// callback then returns factory's result for a ServerApiByUidClient proxy of
					// c. The context that findContext returns for keys supplies the
					// ServerApiByUidClient proxy handed back to the caller.
					@Override public ServerApiByUidClientRemote openClientInteraction(UUID uid,
							AFunction<ServerApiByUidClientRemote, ?> factory, BytesConverter converter,
							Object... keys) {
						return localApi.findContext(c -> {
							c.onFlushData(data -> clientInteraction(uid, ClientInteractionClientStream.Out.send(
								converter.apply(data))));
							return factory.apply(c.makeRemote(ServerApiByUidClient.META));
						}, keys).makeRemote(ServerApiByUidClient.META);
					}

					// Writes byte 23, then one ProbeReport.
					@Override public void probeReport(ProbeReport report) {
						final DataInOut dataOut = new DataInOut();
						dataOut.writeByte(23);
						String[] argsNames = new String[]{"report"};
						Object[] argsValues = new Object[]{report};
						localApi.invokeRemoteMethodAfter("probeReport", null, argsNames, argsValues);
						ProbeReport.META.serialize(localApi, report, dataOut);
						localApi.sendToRemote(new LazyPacket() {
							@Override public int size() {
								return dataOut.getSizeForRead();
							}

							@Override public void serialize(DataOut _o) {
								_o.write(dataOut);
							}
						});
					}

					// Writes byte 71, then keys with their own count, then signs with their own
					// count. This array order matches case 71 of makeLocal.
					@Override public void sendSignedUid(KeySignPublic[] keys, Sign[] signs) {
						final DataInOut dataOut = new DataInOut();
						dataOut.writeByte(71);
						String[] argsNames = new String[]{"keys", "signs"};
						Object[] argsValues = new Object[]{keys, signs};
						localApi.invokeRemoteMethodAfter("sendSignedUid", null, argsNames, argsValues);
						SerializerPackNumber.INSTANCE.put(dataOut, keys.length);
						for (KeySignPublic element : keys)
							KeySignPublic.META.serialize(localApi, element, dataOut);
						SerializerPackNumber.INSTANCE.put(dataOut, signs.length);
						for (Sign element : signs)
							Sign.META.serialize(localApi, element, dataOut);
						localApi.sendToRemote(new LazyPacket() {
							@Override public int size() {
								return dataOut.getSizeForRead();
							}

							@Override public void serialize(DataOut _o) {
								_o.write(dataOut);
							}
						});
					}

					// The frame is only the byte 24.
					@Override public void sendPingAck() {
						final DataInOut dataOut = new DataInOut();
						dataOut.writeByte(24);
						String[] argsNames = new String[]{};
						Object[] argsValues = new Object[]{};
						localApi.invokeRemoteMethodAfter("sendPingAck", null, argsNames, argsValues);
						localApi.sendToRemote(new LazyPacket() {
							@Override public int size() {
								return dataOut.getSizeForRead();
							}

							@Override public void serialize(DataOut _o) {
								_o.write(dataOut);
							}
						});
					}

					// Writes byte 27, groupId, uid, then ok as 1 or 0. makeLocal turns the flag
					// back into true or false with its positive-byte test.
					@Override public void sendAddToAccessGroupResult(UUID groupId, UUID uid, boolean ok) {
						final DataInOut dataOut = new DataInOut();
						dataOut.writeByte(27);
						String[] argsNames = new String[]{"groupId", "uid", "ok"};
						Object[] argsValues = new Object[]{groupId, uid, ok};
						localApi.invokeRemoteMethodAfter("sendAddToAccessGroupResult", null, argsNames, argsValues);
						FastMeta.META_UUID.serialize(localApi, groupId, dataOut);
						FastMeta.META_UUID.serialize(localApi, uid, dataOut);
						dataOut.writeByte(ok ? 1 : 0);
						localApi.sendToRemote(new LazyPacket() {
							@Override public int size() {
								return dataOut.getSizeForRead();
							}

							@Override public void serialize(DataOut _o) {
								_o.write(dataOut);
							}
						});
					}

					// Writes byte 28 with the same groupId, uid, flag layout as ID 27.
					@Override public void sendRemoveFromAccessGroupResult(UUID groupId, UUID uid, boolean ok) {
						final DataInOut dataOut = new DataInOut();
						dataOut.writeByte(28);
						String[] argsNames = new String[]{"groupId", "uid", "ok"};
						Object[] argsValues = new Object[]{groupId, uid, ok};
						localApi.invokeRemoteMethodAfter("sendRemoveFromAccessGroupResult", null, argsNames,
							argsValues);
						FastMeta.META_UUID.serialize(localApi, groupId, dataOut);
						FastMeta.META_UUID.serialize(localApi, uid, dataOut);
						dataOut.writeByte(ok ? 1 : 0);
						localApi.sendToRemote(new LazyPacket() {
							@Override public int size() {
								return dataOut.getSizeForRead();
							}

							@Override public void serialize(DataOut _o) {
								_o.write(dataOut);
							}
						});
					}

					// Writes byte 30, the uid, then the counted groupIds list.
					@Override public void sendAccessGroupsOfClient(UUID uid, UUID[] groupIds) {
						final DataInOut dataOut = new DataInOut();
						dataOut.writeByte(30);
						String[] argsNames = new String[]{"uid", "groupIds"};
						Object[] argsValues = new Object[]{uid, groupIds};
						localApi.invokeRemoteMethodAfter("sendAccessGroupsOfClient", null, argsNames, argsValues);
						FastMeta.META_UUID.serialize(localApi, uid, dataOut);
						SerializerPackNumber.INSTANCE.put(dataOut, groupIds.length);
						for (UUID element : groupIds)
							FastMeta.META_UUID.serialize(localApi, element, dataOut);
						localApi.sendToRemote(new LazyPacket() {
							@Override public int size() {
								return dataOut.getSizeForRead();
							}

							@Override public void serialize(DataOut _o) {
								_o.write(dataOut);
							}
						});
					}

					// Writes byte 31, then one AccessGroup without a count.
					@Override public void sendAccessGroup(AccessGroup group) {
						final DataInOut dataOut = new DataInOut();
						dataOut.writeByte(31);
						String[] argsNames = new String[]{"group"};
						Object[] argsValues = new Object[]{group};
						localApi.invokeRemoteMethodAfter("sendAccessGroup", null, argsNames, argsValues);
						AccessGroup.META.serialize(localApi, group, dataOut);
						localApi.sendToRemote(new LazyPacket() {
							@Override public int size() {
								return dataOut.getSizeForRead();
							}

							@Override public void serialize(DataOut _o) {
								_o.write(dataOut);
							}
						});
					}

					// Writes byte 34, the uid, the packed count, then each ClientActivity.
					@Override public void sendClientActivity(UUID uid, ClientActivity[] activities) {
						final DataInOut dataOut = new DataInOut();
						dataOut.writeByte(34);
						String[] argsNames = new String[]{"uid", "activities"};
						Object[] argsValues = new Object[]{uid, activities};
						localApi.invokeRemoteMethodAfter("sendClientActivity", null, argsNames, argsValues);
						FastMeta.META_UUID.serialize(localApi, uid, dataOut);
						SerializerPackNumber.INSTANCE.put(dataOut, activities.length);
						for (ClientActivity element : activities)
							ClientActivity.META.serialize(localApi, element, dataOut);
						localApi.sendToRemote(new LazyPacket() {
							@Override public int size() {
								return dataOut.getSizeForRead();
							}

							@Override public void serialize(DataOut _o) {
								_o.write(dataOut);
							}
						});
					}

					// Writes byte 35, the uid, the packed count, then each ClientLogEntry.
					@Override public void sendClientLogs(UUID uid, ClientLogEntry[] logs) {
						final DataInOut dataOut = new DataInOut();
						dataOut.writeByte(35);
						String[] argsNames = new String[]{"uid", "logs"};
						Object[] argsValues = new Object[]{uid, logs};
						localApi.invokeRemoteMethodAfter("sendClientLogs", null, argsNames, argsValues);
						FastMeta.META_UUID.serialize(localApi, uid, dataOut);
						SerializerPackNumber.INSTANCE.put(dataOut, logs.length);
						for (ClientLogEntry element : logs)
							ClientLogEntry.META.serialize(localApi, element, dataOut);
						localApi.sendToRemote(new LazyPacket() {
							@Override public int size() {
								return dataOut.getSizeForRead();
							}

							@Override public void serialize(DataOut _o) {
								_o.write(dataOut);
							}
						});
					}

					// Writes byte 36, the uid, the packed count, then each ClientConnectionInfo.
					@Override public void sendClientConnections(UUID uid, ClientConnectionInfo[] connections) {
						final DataInOut dataOut = new DataInOut();
						dataOut.writeByte(36);
						String[] argsNames = new String[]{"uid", "connections"};
						Object[] argsValues = new Object[]{uid, connections};
						localApi.invokeRemoteMethodAfter("sendClientConnections", null, argsNames, argsValues);
						FastMeta.META_UUID.serialize(localApi, uid, dataOut);
						SerializerPackNumber.INSTANCE.put(dataOut, connections.length);
						for (ClientConnectionInfo element : connections)
							ClientConnectionInfo.META.serialize(localApi, element, dataOut);
						localApi.sendToRemote(new LazyPacket() {
							@Override public int size() {
								return dataOut.getSizeForRead();
							}

							@Override public void serialize(DataOut _o) {
								_o.write(dataOut);
							}
						});
					}

					// Writes byte 37, the uid, the packed count, then each MessageInfo.
					@Override public void sendClientMessages(UUID uid, MessageInfo[] messages) {
						final DataInOut dataOut = new DataInOut();
						dataOut.writeByte(37);
						String[] argsNames = new String[]{"uid", "messages"};
						Object[] argsValues = new Object[]{uid, messages};
						localApi.invokeRemoteMethodAfter("sendClientMessages", null, argsNames, argsValues);
						FastMeta.META_UUID.serialize(localApi, uid, dataOut);
						SerializerPackNumber.INSTANCE.put(dataOut, messages.length);
						for (MessageInfo element : messages)
							MessageInfo.META.serialize(localApi, element, dataOut);
						localApi.sendToRemote(new LazyPacket() {
							@Override public int size() {
								return dataOut.getSizeForRead();
							}

							@Override public void serialize(DataOut _o) {
								_o.write(dataOut);
							}
						});
					}

					// Writes byte 38, the uid, then one Uap value.
					@Override public void sendUap(UUID uid, Uap uap) {
						final DataInOut dataOut = new DataInOut();
						dataOut.writeByte(38);
						String[] argsNames = new String[]{"uid", "uap"};
						Object[] argsValues = new Object[]{uid, uap};
						localApi.invokeRemoteMethodAfter("sendUap", null, argsNames, argsValues);
						FastMeta.META_UUID.serialize(localApi, uid, dataOut);
						Uap.META.serialize(localApi, uap, dataOut);
						localApi.sendToRemote(new LazyPacket() {
							@Override public int size() {
								return dataOut.getSizeForRead();
							}

							@Override public void serialize(DataOut _o) {
								_o.write(dataOut);
							}
						});
					}

					// Writes byte 39, the uid, then one WebRtcSession value.
					@Override public void sendWebRtcSession(UUID uid, WebRtcSession session) {
						final DataInOut dataOut = new DataInOut();
						dataOut.writeByte(39);
						String[] argsNames = new String[]{"uid", "session"};
						Object[] argsValues = new Object[]{uid, session};
						localApi.invokeRemoteMethodAfter("sendWebRtcSession", null, argsNames, argsValues);
						FastMeta.META_UUID.serialize(localApi, uid, dataOut);
						WebRtcSession.META.serialize(localApi, session, dataOut);
						localApi.sendToRemote(new LazyPacket() {
							@Override public int size() {
								return dataOut.getSizeForRead();
							}

							@Override public void serialize(DataOut _o) {
								_o.write(dataOut);
							}
						});
					}

					// Writes byte 40, the packed count, then each ServerDescriptorWithGeo.
					@Override public void sendServers(ServerDescriptorWithGeo[] servers) {
						final DataInOut dataOut = new DataInOut();
						dataOut.writeByte(40);
						String[] argsNames = new String[]{"servers"};
						Object[] argsValues = new Object[]{servers};
						localApi.invokeRemoteMethodAfter("sendServers", null, argsNames, argsValues);
						SerializerPackNumber.INSTANCE.put(dataOut, servers.length);
						for (ServerDescriptorWithGeo element : servers)
							ServerDescriptorWithGeo.META.serialize(localApi, element, dataOut);
						localApi.sendToRemote(new LazyPacket() {
							@Override public int size() {
								return dataOut.getSizeForRead();
							}

							@Override public void serialize(DataOut _o) {
								_o.write(dataOut);
							}
						});
					}

					// Writes byte 41, the uid, then one ClientTiming value.
					@Override public void sendClientTiming(UUID uid, ClientTiming timing) {
						final DataInOut dataOut = new DataInOut();
						dataOut.writeByte(41);
						String[] argsNames = new String[]{"uid", "timing"};
						Object[] argsValues = new Object[]{uid, timing};
						localApi.invokeRemoteMethodAfter("sendClientTiming", null, argsNames, argsValues);
						FastMeta.META_UUID.serialize(localApi, uid, dataOut);
						ClientTiming.META.serialize(localApi, timing, dataOut);
						localApi.sendToRemote(new LazyPacket() {
							@Override public int size() {
								return dataOut.getSizeForRead();
							}

							@Override public void serialize(DataOut _o) {
								_o.write(dataOut);
							}
						});
					}

					// The frame is only the byte 42.
					@Override public void sendSelfDestructAck() {
						final DataInOut dataOut = new DataInOut();
						dataOut.writeByte(42);
						String[] argsNames = new String[]{};
						Object[] argsValues = new Object[]{};
						localApi.invokeRemoteMethodAfter("sendSelfDestructAck", null, argsNames, argsValues);
						localApi.sendToRemote(new LazyPacket() {
							@Override public int size() {
								return dataOut.getSizeForRead();
							}

							@Override public void serialize(DataOut _o) {
								_o.write(dataOut);
							}
						});
					}

					// The frame is only the byte 43.
					@Override public void sendOpenReceiveWindowAck() {
						final DataInOut dataOut = new DataInOut();
						dataOut.writeByte(43);
						String[] argsNames = new String[]{};
						Object[] argsValues = new Object[]{};
						localApi.invokeRemoteMethodAfter("sendOpenReceiveWindowAck", null, argsNames, argsValues);
						localApi.sendToRemote(new LazyPacket() {
							@Override public int size() {
								return dataOut.getSizeForRead();
							}

							@Override public void serialize(DataOut _o) {
								_o.write(dataOut);
							}
						});
					}

					// Writes byte 44, then the alias UUID, in the same layout as changeAlias under
					// ID 4.
					@Override public void sendAlias(UUID alias) {
						final DataInOut dataOut = new DataInOut();
						dataOut.writeByte(44);
						String[] argsNames = new String[]{"alias"};
						Object[] argsValues = new Object[]{alias};
						localApi.invokeRemoteMethodAfter("sendAlias", null, argsNames, argsValues);
						FastMeta.META_UUID.serialize(localApi, alias, dataOut);
						localApi.sendToRemote(new LazyPacket() {
							@Override public int size() {
								return dataOut.getSizeForRead();
							}

							@Override public void serialize(DataOut _o) {
								_o.write(dataOut);
							}
						});
					}

					// The frame is only the byte 45.
					@Override public void sendSetAliasAck() {
						final DataInOut dataOut = new DataInOut();
						dataOut.writeByte(45);
						String[] argsNames = new String[]{};
						Object[] argsValues = new Object[]{};
						localApi.invokeRemoteMethodAfter("sendSetAliasAck", null, argsNames, argsValues);
						localApi.sendToRemote(new LazyPacket() {
							@Override public int size() {
								return dataOut.getSizeForRead();
							}

							@Override public void serialize(DataOut _o) {
								_o.write(dataOut);
							}
						});
					}

					// Writes byte 32, the uid, then the counted clients list. The proxy methods
					// are not in ID order, so only the ID byte links each one to its decoder case.
					@Override public void sendAccessedClients(UUID uid, UUID[] clients) {
						final DataInOut dataOut = new DataInOut();
						dataOut.writeByte(32);
						String[] argsNames = new String[]{"uid", "clients"};
						Object[] argsValues = new Object[]{uid, clients};
						localApi.invokeRemoteMethodAfter("sendAccessedClients", null, argsNames, argsValues);
						FastMeta.META_UUID.serialize(localApi, uid, dataOut);
						SerializerPackNumber.INSTANCE.put(dataOut, clients.length);
						for (UUID element : clients)
							FastMeta.META_UUID.serialize(localApi, element, dataOut);
						localApi.sendToRemote(new LazyPacket() {
							@Override public int size() {
								return dataOut.getSizeForRead();
							}

							@Override public void serialize(DataOut _o) {
								_o.write(dataOut);
							}
						});
					}

					// Writes byte 33, uid1, uid2, then ok as 1 or 0.
					@Override public void sendAccessCheckResult2(UUID uid1, UUID uid2, boolean ok) {
						final DataInOut dataOut = new DataInOut();
						dataOut.writeByte(33);
						String[] argsNames = new String[]{"uid1", "uid2", "ok"};
						Object[] argsValues = new Object[]{uid1, uid2, ok};
						localApi.invokeRemoteMethodAfter("sendAccessCheckResult2", null, argsNames, argsValues);
						FastMeta.META_UUID.serialize(localApi, uid1, dataOut);
						FastMeta.META_UUID.serialize(localApi, uid2, dataOut);
						dataOut.writeByte(ok ? 1 : 0);
						localApi.sendToRemote(new LazyPacket() {
							@Override public int size() {
								return dataOut.getSizeForRead();
							}

							@Override public void serialize(DataOut _o) {
								_o.write(dataOut);
							}
						});
					}

					// Writes byte 29, then one UUID.
					@Override public void sendAccessCheckAck(UUID uid) {
						final DataInOut dataOut = new DataInOut();
						dataOut.writeByte(29);
						String[] argsNames = new String[]{"uid"};
						Object[] argsValues = new Object[]{uid};
						localApi.invokeRemoteMethodAfter("sendAccessCheckAck", null, argsNames, argsValues);
						FastMeta.META_UUID.serialize(localApi, uid, dataOut);
						localApi.sendToRemote(new LazyPacket() {
							@Override public int size() {
								return dataOut.getSizeForRead();
							}

							@Override public void serialize(DataOut _o) {
								_o.write(dataOut);
							}
						});
					}

					// Writes byte 26, owner, then groupId, in the order case 26 reads them.
					@Override public void sendNewAccessGroupId(UUID owner, UUID groupId) {
						final DataInOut dataOut = new DataInOut();
						dataOut.writeByte(26);
						String[] argsNames = new String[]{"owner", "groupId"};
						Object[] argsValues = new Object[]{owner, groupId};
						localApi.invokeRemoteMethodAfter("sendNewAccessGroupId", null, argsNames, argsValues);
						FastMeta.META_UUID.serialize(localApi, owner, dataOut);
						FastMeta.META_UUID.serialize(localApi, groupId, dataOut);
						localApi.sendToRemote(new LazyPacket() {
							@Override public int size() {
								return dataOut.getSizeForRead();
							}

							@Override public void serialize(DataOut _o) {
								_o.write(dataOut);
							}
						});
					}

				};
			}
		};

	/** Change parent node for this client */
	void changeParent(UUID uid);

	/**
	 * makeLocal calls this overload for ID 3; it unpacks the arguments object into the plain
	 * method. An implementation that overrides this overload instead bypasses the plain method for
	 * decoded calls.
	 */
	default void changeParent(ClientApiSafeChangeParentArguments arguments) {
		changeParent(arguments.getUid());
	}

	/** Change alias for this client */
	void changeAlias(UUID alias);

	/**
	 * Target of ID 4; forwards the alias to the plain method.
	 */
	default void changeAlias(ClientApiSafeChangeAliasArguments arguments) {
		changeAlias(arguments.getAlias());
	}

	/** Notification about new children for this client */
	void newChildren(UUID[] uids);

	/**
	 * Target of ID 5; forwards the UUID array, which may be empty, to the plain method.
	 */
	default void newChildren(ClientApiSafeNewChildrenArguments arguments) {
		newChildren(arguments.getUids());
	}

	void sendMessages(Message[] msg);

	/**
	 * Target of ID 6; forwards the Message array.
	 */
	default void sendMessages(ClientApiSafeSendMessagesArguments arguments) {
		sendMessages(arguments.getMsg());
	}

	void sendServerDescriptor(ServerDescriptor serverDescriptor);

	/**
	 * Target of ID 7; forwards the single descriptor.
	 */
	default void sendServerDescriptor(ClientApiSafeSendServerDescriptorArguments arguments) {
		sendServerDescriptor(arguments.getServerDescriptor());
	}

	void sendServerDescriptors(ServerDescriptor[] serverDescriptors);

	/**
	 * Target of ID 8; forwards the descriptor array.
	 */
	default void sendServerDescriptors(ClientApiSafeSendServerDescriptorsArguments arguments) {
		sendServerDescriptors(arguments.getServerDescriptors());
	}

	void sendCloud(UUIDAndCloud uidAndCloud);

	/**
	 * Target of ID 9; forwards the single UUIDAndCloud.
	 */
	default void sendCloud(ClientApiSafeSendCloudArguments arguments) {
		sendCloud(arguments.getUidAndCloud());
	}

	void sendClouds(UUIDAndCloud[] clouds);

	/**
	 * Target of ID 10; forwards the UUIDAndCloud array.
	 */
	default void sendClouds(ClientApiSafeSendCloudsArguments arguments) {
		sendClouds(arguments.getClouds());
	}

	/** Request telemetry */
	void requestTelemetry();

	/**
	 * Target of ID 11. The arguments object carries no values, so it is not read.
	 */
	default void requestTelemetry(ClientApiSafeRequestTelemetryArguments arguments) {
		requestTelemetry();
	}

	void sendAccessGroups(AccessGroup[] groups);

	/**
	 * Target of ID 12; forwards the AccessGroup array.
	 */
	default void sendAccessGroups(ClientApiSafeSendAccessGroupsArguments arguments) {
		sendAccessGroups(arguments.getGroups());
	}

	void sendAccessGroupForClient(UUID uid, UUID[] groups);

	/**
	 * Target of ID 13; forwards uid and groups in that order.
	 */
	default void sendAccessGroupForClient(ClientApiSafeSendAccessGroupForClientArguments arguments) {
		sendAccessGroupForClient(arguments.getUid(), arguments.getGroups());
	}

	void addItemsToAccessGroup(UUID id, UUID[] groups);

	/**
	 * Target of ID 14; forwards id and groups.
	 */
	default void addItemsToAccessGroup(ClientApiSafeAddItemsToAccessGroupArguments arguments) {
		addItemsToAccessGroup(arguments.getId(), arguments.getGroups());
	}

	void removeItemsFromAccessGroup(UUID id, UUID[] groups);

	/**
	 * Target of ID 15; forwards id and groups.
	 */
	default void removeItemsFromAccessGroup(ClientApiSafeRemoveItemsFromAccessGroupArguments arguments) {
		removeItemsFromAccessGroup(arguments.getId(), arguments.getGroups());
	}

	void addAccessGroupsToClient(UUID uid, UUID[] groups);

	/**
	 * Target of ID 16; forwards uid and groups.
	 */
	default void addAccessGroupsToClient(ClientApiSafeAddAccessGroupsToClientArguments arguments) {
		addAccessGroupsToClient(arguments.getUid(), arguments.getGroups());
	}

	void removeAccessGroupsFromClient(UUID uid, UUID[] groups);

	/**
	 * Target of ID 17; forwards uid and groups.
	 */
	default void removeAccessGroupsFromClient(ClientApiSafeRemoveAccessGroupsFromClientArguments arguments) {
		removeAccessGroupsFromClient(arguments.getUid(), arguments.getGroups());
	}

	void sendAllAccessedClients(UUID uid, UUID[] accessedClients);

	/**
	 * Target of ID 18; forwards uid and accessedClients.
	 */
	default void sendAllAccessedClients(ClientApiSafeSendAllAccessedClientsArguments arguments) {
		sendAllAccessedClients(arguments.getUid(), arguments.getAccessedClients());
	}

	void sendAccessCheckResults(AccessCheckResult[] results);

	/**
	 * Target of ID 19; forwards the AccessCheckResult array.
	 */
	default void sendAccessCheckResults(ClientApiSafeSendAccessCheckResultsArguments arguments) {
		sendAccessCheckResults(arguments.getResults());
	}

	void sendMessage(Message msg);

	/**
	 * Target of ID 20; forwards the single Message.
	 */
	default void sendMessage(ClientApiSafeSendMessageArguments arguments) {
		sendMessage(arguments.getMsg());
	}

	void sendCloudConfigs(CloudConfig[] configs);

	/**
	 * Target of ID 21; forwards the CloudConfig array.
	 */
	default void sendCloudConfigs(ClientApiSafeSendCloudConfigsArguments arguments) {
		sendCloudConfigs(arguments.getConfigs());
	}

	/** Interaction for open communication stream */
	void clientInteraction(UUID uid, ClientInteractionClientStream stream);

	/**
	 * Target of ID 22; forwards uid and the stream value, which is also how data from an
	 * openClientInteraction peer arrives.
	 */
	default void clientInteraction(ClientApiSafeClientInteractionArguments arguments) {
		clientInteraction(arguments.getUid(), arguments.getStream());
	}

	/** Probe result */
	void probeReport(ProbeReport report);

	/**
	 * Target of ID 23; forwards the report.
	 */
	default void probeReport(ClientApiSafeProbeReportArguments arguments) {
		probeReport(arguments.getReport());
	}

	void sendSignedUid(KeySignPublic[] keys, Sign[] signs);

	/**
	 * Target of ID 71; forwards keys and signs, whose lengths may differ.
	 */
	default void sendSignedUid(ClientApiSafeSendSignedUidArguments arguments) {
		sendSignedUid(arguments.getKeys(), arguments.getSigns());
	}

	void sendPingAck();

	/**
	 * Target of ID 24. The arguments object carries no values.
	 */
	default void sendPingAck(ClientApiSafeSendPingAckArguments arguments) {
		sendPingAck();
	}

	void sendAddToAccessGroupResult(UUID groupId, UUID uid, boolean ok);

	/**
	 * Target of ID 27. isOk holds the flag decoded with the positive-byte rule.
	 */
	default void sendAddToAccessGroupResult(ClientApiSafeSendAddToAccessGroupResultArguments arguments) {
		sendAddToAccessGroupResult(arguments.getGroupId(), arguments.getUid(), arguments.isOk());
	}

	void sendRemoveFromAccessGroupResult(UUID groupId, UUID uid, boolean ok);

	/**
	 * Target of ID 28; forwards groupId, uid and the decoded flag.
	 */
	default void sendRemoveFromAccessGroupResult(
		ClientApiSafeSendRemoveFromAccessGroupResultArguments arguments) {
		sendRemoveFromAccessGroupResult(arguments.getGroupId(), arguments.getUid(), arguments.isOk());
	}

	void sendAccessGroupsOfClient(UUID uid, UUID[] groupIds);

	/**
	 * Target of ID 30; forwards uid and groupIds.
	 */
	default void sendAccessGroupsOfClient(ClientApiSafeSendAccessGroupsOfClientArguments arguments) {
		sendAccessGroupsOfClient(arguments.getUid(), arguments.getGroupIds());
	}

	void sendAccessGroup(AccessGroup group);

	/**
	 * Target of ID 31; forwards the single group.
	 */
	default void sendAccessGroup(ClientApiSafeSendAccessGroupArguments arguments) {
		sendAccessGroup(arguments.getGroup());
	}

	void sendClientActivity(UUID uid, ClientActivity[] activities);

	/**
	 * Target of ID 34; forwards uid and the activity array.
	 */
	default void sendClientActivity(ClientApiSafeSendClientActivityArguments arguments) {
		sendClientActivity(arguments.getUid(), arguments.getActivities());
	}

	void sendClientLogs(UUID uid, ClientLogEntry[] logs);

	/**
	 * Target of ID 35; forwards uid and the log array.
	 */
	default void sendClientLogs(ClientApiSafeSendClientLogsArguments arguments) {
		sendClientLogs(arguments.getUid(), arguments.getLogs());
	}

	void sendClientConnections(UUID uid, ClientConnectionInfo[] connections);

	/**
	 * Target of ID 36; forwards uid and the connection array.
	 */
	default void sendClientConnections(ClientApiSafeSendClientConnectionsArguments arguments) {
		sendClientConnections(arguments.getUid(), arguments.getConnections());
	}

	void sendClientMessages(UUID uid, MessageInfo[] messages);

	/**
	 * Target of ID 37; forwards uid and the message info array.
	 */
	default void sendClientMessages(ClientApiSafeSendClientMessagesArguments arguments) {
		sendClientMessages(arguments.getUid(), arguments.getMessages());
	}

	void sendUap(UUID uid, Uap uap);

	/**
	 * Target of ID 38; forwards uid and the Uap value.
	 */
	default void sendUap(ClientApiSafeSendUapArguments arguments) {
		sendUap(arguments.getUid(), arguments.getUap());
	}

	void sendWebRtcSession(UUID uid, WebRtcSession session);

	/**
	 * Target of ID 39; forwards uid and the session.
	 */
	default void sendWebRtcSession(ClientApiSafeSendWebRtcSessionArguments arguments) {
		sendWebRtcSession(arguments.getUid(), arguments.getSession());
	}

	void sendServers(ServerDescriptorWithGeo[] servers);

	/**
	 * Target of ID 40; forwards the server array.
	 */
	default void sendServers(ClientApiSafeSendServersArguments arguments) {
		sendServers(arguments.getServers());
	}

	void sendClientTiming(UUID uid, ClientTiming timing);

	/**
	 * Target of ID 41; forwards uid and the timing value.
	 */
	default void sendClientTiming(ClientApiSafeSendClientTimingArguments arguments) {
		sendClientTiming(arguments.getUid(), arguments.getTiming());
	}

	void sendSelfDestructAck();

	/**
	 * Target of ID 42. The arguments object carries no values.
	 */
	default void sendSelfDestructAck(ClientApiSafeSendSelfDestructAckArguments arguments) {
		sendSelfDestructAck();
	}

	void sendOpenReceiveWindowAck();

	/**
	 * Target of ID 43. The arguments object carries no values.
	 */
	default void sendOpenReceiveWindowAck(ClientApiSafeSendOpenReceiveWindowAckArguments arguments) {
		sendOpenReceiveWindowAck();
	}

	void sendAlias(UUID alias);

	/**
	 * Target of ID 44; forwards the alias.
	 */
	default void sendAlias(ClientApiSafeSendAliasArguments arguments) {
		sendAlias(arguments.getAlias());
	}

	void sendSetAliasAck();

	/**
	 * Target of ID 45. The arguments object carries no values.
	 */
	default void sendSetAliasAck(ClientApiSafeSendSetAliasAckArguments arguments) {
		sendSetAliasAck();
	}

	void sendAccessedClients(UUID uid, UUID[] clients);

	/**
	 * Target of ID 32; forwards uid and clients.
	 */
	default void sendAccessedClients(ClientApiSafeSendAccessedClientsArguments arguments) {
		sendAccessedClients(arguments.getUid(), arguments.getClients());
	}

	void sendAccessCheckResult2(UUID uid1, UUID uid2, boolean ok);

	/**
	 * Target of ID 33; forwards uid1, uid2 and the decoded flag, in that order.
	 */
	default void sendAccessCheckResult2(ClientApiSafeSendAccessCheckResult2Arguments arguments) {
		sendAccessCheckResult2(arguments.getUid1(), arguments.getUid2(), arguments.isOk());
	}

	void sendAccessCheckAck(UUID uid);

	/**
	 * Target of ID 29; forwards the single UUID.
	 */
	default void sendAccessCheckAck(ClientApiSafeSendAccessCheckAckArguments arguments) {
		sendAccessCheckAck(arguments.getUid());
	}

	void sendNewAccessGroupId(UUID owner, UUID groupId);

	/**
	 * Target of ID 26; forwards owner, then groupId.
	 */
	default void sendNewAccessGroupId(ClientApiSafeSendNewAccessGroupIdArguments arguments) {
		sendNewAccessGroupId(arguments.getOwner(), arguments.getGroupId());
	}

}
