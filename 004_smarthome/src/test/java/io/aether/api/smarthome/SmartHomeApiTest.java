/*
 * Tests the smart-home metas on two in-memory FastApiContexts, gui and device. Calls on remote
 * proxies reach a recording SmartHomeCommutatorApi, and replies settle gui's futures. An
 * unsolicited state update reaches a client lambda, and a hand-built error reply fails a pending
 * future. VariantData round-trips by type id, and an unknown id is refused.
 */
package io.aether.api.smarthome;

import io.aether.net.fastMeta.AetherException;
import io.aether.net.fastMeta.FastApiContext;
import io.aether.net.fastMeta.FastMeta;
import io.aether.net.fastMeta.SecurityConnectionDropException;
import io.aether.utils.dataio.DataInOut;
import io.aether.utils.dataio.DataInOutStatic;
import io.aether.utils.futures.ARFuture;
import org.junit.jupiter.api.Test;

import java.util.ArrayList;
import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

class SmartHomeApiTest {
    final List<Object> got = new ArrayList<>();
    final DeviceStateData state = new DeviceStateData();
    /**
     * The commutator records the arguments of each call it gets into got. queryState returns a
     * future that never completes, so the error test writes its reply by hand.
     */
    final SmartHomeCommutatorApi commutator = new SmartHomeCommutatorApi() {
        public ARFuture<HardwareDevice[]> getSystemStructure() {
            return ARFuture.of(new HardwareDevice[]{new HardwareDevice(), new HardwareDevice()});
        }

        public ARFuture<DeviceStateData> executeActorCommand(int localActorId, VariantData command) {
            got.add(localActorId);
            got.add(command);
            return ARFuture.of(state);
        }

        public ARFuture<DeviceStateData> queryState(int localDeviceId) {
            got.add(localDeviceId);
            return ARFuture.make();
        }

        public void queryAllSensorStates() {
            got.add("all");
        }
    };
    final FastApiContext gui = new FastApiContext(), device = new FastApiContext();

    @Test
    void callsArriveOnLocalApisAndRepliesSettleFutures() {
        SmartHomeCommutatorApiRemote toDevice = SmartHomeCommutatorApi.META.makeRemote(gui);
        ARFuture<DeviceStateData> executed = toDevice.executeActorCommand(7, new VariantLong(42));
        ARFuture<HardwareDevice[]> structure = toDevice.getSystemStructure();
        toDevice.queryAllSensorStates();
        // The device decodes first, and its replies to the calls that return futures go out on the
        // next line to gui.
        SmartHomeCommutatorApi.META.makeLocal(device, gui.remoteDataToArray(), commutator);
        SmartHomeCommutatorApi.META.makeLocal(gui, device.remoteDataToArray(), commutator);
        // An update sent by the device with no request from gui; the client lambda below records
        // only its id.
        SmartHomeClientApi.META.makeRemote(device).deviceStateUpdated(3, state);
        SmartHomeClientApi.META.makeLocal(gui, device.remoteDataToArray(), (id, s) -> got.add(id));

        // getSystemStructure records nothing, so got holds the two executeActorCommand arguments,
        // then "all", then the update's 3. Matching VariantLong(42) needs equals on the variant.
        assertEquals(List.of(7, new VariantLong(42), "all", 3), got);
        assertInstanceOf(DeviceStateData.class, executed.getNow());
        assertEquals(2, structure.getNow().length);
    }

    @Test
    void errorReplyFailsTheCallersFuture() {
        ARFuture<DeviceStateData> queried = SmartHomeCommutatorApi.META.makeRemote(gui).queryState(5);
        DataInOutStatic request = new DataInOutStatic(gui.remoteDataToArray());
        // The first byte of the request is read and dropped; the int after it is the request id
        // reused below.
        request.readByte();
        DataInOut error = new DataInOut();
        // Command 1 followed by the request id and no body. The test expects this to fail the
        // future with an AetherException.
        FastMeta.META_COMMAND.serialize(device, 1, error);
        FastMeta.META_REQUEST_ID.serialize(device, request.readInt(), error);
        SmartHomeCommutatorApi.META.makeLocal(gui, error.toArray(), commutator);
        assertTrue(queried.isError());
        assertInstanceOf(AetherException.class, queried.getError());
    }

    @Test
    void variantTypeIdSelectsTheSubtypeAndAnUnknownIdIsRefused() {
        for (VariantData v : List.of(new VariantBool(true), new VariantLong(-5), new VariantDouble(1.5)))
            assertEquals(v, VariantData.META.deserialize(VariantData.META.serialize(v)));
        assertEquals(2, VariantData.META.serialize(new VariantLong(1))[0]);
        // Id 9 is unknown, so the IllegalStateException from the default case comes out wrapped as
        // a SecurityConnectionDropException.
        assertThrows(SecurityConnectionDropException.class, () -> VariantData.META.deserialize(new byte[]{9, 0}));
    }
}
