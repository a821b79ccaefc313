/*
 * Checks both directions of the simple smart-home metas. A short count sent by the client reaches
 * the device's lambda unchanged, and a status of two records sent by the device reaches the
 * client's lambda, which records its length of 2.
 */
package io.aether.api.smarthome;

import io.aether.net.fastMeta.FastApiContext;
import org.junit.jupiter.api.Test;

import java.util.ArrayList;
import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

class SimpleSmartHomeApiTest {

    @Test
    void callsOnRemoteProxiesArriveOnLocalApis() {
        FastApiContext client = new FastApiContext(), device = new FastApiContext();
        List<Object> got = new ArrayList<>();
        SimpleDeviceApi.META.makeRemote(client).requestRecords((short) 5);
        SimpleDeviceApi.META.makeLocal(device, client.remoteDataToArray(), count -> got.add(count));
        SimpleClientApi.META.makeRemote(device).receiveStatus(new Record[]{new Record(), new Record()});
        SimpleClientApi.META.makeLocal(client, device.remoteDataToArray(), records -> got.add(records.length));
        assertEquals(List.of((short) 5, 2), got);
    }
}
