/*
 * Type of a remote ServiceClientApi proxy: its calls plus RemoteApi.
 */
package io.aether.api.chatdsl;

import io.aether.net.fastMeta.RemoteApi;

public interface ServiceClientApiRemote extends ServiceClientApi, RemoteApi {
}
