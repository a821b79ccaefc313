/*
 * Defines an API with no commands: EMPTY is an implementation that does nothing, and META is its
 * codec. Incoming data with at least one readable byte always causes a connection drop, and
 * isValidCommand rejects every ID.
 */
package io.aether.api.clientserverapi;

import io.aether.net.fastMeta.FastMetaApi;
import io.aether.net.fastMeta.MetaContext;
import io.aether.net.fastMeta.SecurityConnectionDropException;
import io.aether.utils.dataio.DataIn;

public interface ClientApiRegSafe {
    public static final ClientApiRegSafe EMPTY = new ClientApiRegSafe() {
    };

    public static final FastMetaApi<ClientApiRegSafe, ClientApiRegSafeRemote> META = new FastMetaApi<ClientApiRegSafe, ClientApiRegSafeRemote>() {
        @Override
        public void makeLocal(MetaContext context, DataIn in) {
            final ClientApiRegSafe localApi = (ClientApiRegSafe) context.getLocalApi();
            // Empty input is accepted without any action. Otherwise the first byte is the command
            // ID, and because the switch has only a default branch, any ID, for example 3, throws.
            if (in.isReadable()) {
                final byte commandId = in.readByte();
                switch (commandId) {
                    default:
                        throw new SecurityConnectionDropException("Unknown command ID: " + commandId);
                }
            }
        }

        @Override
        public ClientApiRegSafeRemote makeRemote(MetaContext context) {
            // The remote proxy only exposes the context it was created with, since there are no
            // commands to send.
            return new ClientApiRegSafeRemote() {
                @Override
                public MetaContext getFastMetaContext() {
                    return context;
                }
            };
        }

        @Override
        public boolean isValidCommand(int commandId) {
            return false;
        }
    };


}
