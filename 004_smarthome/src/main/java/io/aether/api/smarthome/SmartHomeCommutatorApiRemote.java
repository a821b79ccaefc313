package io.aether.api.smarthome;

import io.aether.net.fastMeta.RemoteApi;

//--------------------------------------------------------------------------------------------------
public interface SmartHomeCommutatorApiRemote extends SmartHomeCommutatorApi, RemoteApi {
//--------------------------------------------------------------------------------------------------
}
