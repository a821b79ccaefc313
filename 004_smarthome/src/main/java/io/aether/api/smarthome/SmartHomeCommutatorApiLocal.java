/*
 * Base class for local implementations of the commutator interface. It holds one value of type RT,
 * set once by the subclass constructor and read through getRemoteApi.
 */
package io.aether.api.smarthome;

//--------------------------------------------------------------------------------------------------
public abstract class SmartHomeCommutatorApiLocal<RT> implements SmartHomeCommutatorApi {
//--------------------------------------------------------------------------------------------------
    protected final RT remoteApi;
    public RT getRemoteApi() { return remoteApi; }
    protected SmartHomeCommutatorApiLocal(RT remoteApi) { this.remoteApi = remoteApi; }
    //----------------------------------------------------------------------------------------------
}
