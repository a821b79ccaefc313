/*
 * Base class for local implementations of the client interface. It holds one value of type RT, set
 * once by the subclass constructor and read through getRemoteApi.
 */
package io.aether.api.smarthome;

//--------------------------------------------------------------------------------------------------
public abstract class SmartHomeClientApiLocal<RT> implements SmartHomeClientApi {
//--------------------------------------------------------------------------------------------------
    protected final RT remoteApi;
    public RT getRemoteApi() { return remoteApi; }
    protected SmartHomeClientApiLocal(RT remoteApi) { this.remoteApi = remoteApi; }
    //----------------------------------------------------------------------------------------------
}
