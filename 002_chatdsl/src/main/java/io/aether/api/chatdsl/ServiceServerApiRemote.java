/*
 * Type of a remote ServiceServerApi proxy: its calls plus RemoteApi.
 */
package io.aether.api.chatdsl;

import io.aether.net.fastMeta.RemoteApi;

public interface ServiceServerApiRemote extends ServiceServerApi, RemoteApi {
}
