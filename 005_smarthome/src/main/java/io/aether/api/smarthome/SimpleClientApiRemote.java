/*
 * Type of the sending proxy built by SimpleClientApi.META.makeRemote, joining the API calls with
 * RemoteApi.
 */
package io.aether.api.smarthome;

import io.aether.net.fastMeta.RemoteApi;

public interface SimpleClientApiRemote extends SimpleClientApi, RemoteApi {

}
