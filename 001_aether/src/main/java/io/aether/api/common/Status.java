/*
 * Three-state enum that goes over the wire as one byte holding its ordinal, so reordering or
 * inserting constants changes what existing bytes mean.
 */
package io.aether.api.common;

import io.aether.net.fastMeta.FastMetaType;
import io.aether.net.fastMeta.MetaContext;
import io.aether.net.fastMeta.SecurityConnectionDropException;
import io.aether.utils.dataio.DataIn;
import io.aether.utils.dataio.DataOut;

public enum Status{

    PENDING, COMPLETED, FAILED;

    public static final FastMetaType<Status> META = new FastMetaType<Status>() {
        @Override
        public void serialize(MetaContext ctx, Status obj, DataOut out) {
            out.writeByte(obj.ordinal());
        }

        @Override
        public Status deserialize(MetaContext ctx, DataIn in) {
            try {
                // A byte of 3 or more indexes past values() and is reported as a
                // SecurityConnectionDropException.
                return Status.values()[in.readUByte()];
            } catch (Exception e){
                throw new SecurityConnectionDropException("Enum error: "+e.getMessage());
            }
        }
    };

}
