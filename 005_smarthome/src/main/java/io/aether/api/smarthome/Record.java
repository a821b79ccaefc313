package io.aether.api.smarthome;

import io.aether.net.fastMeta.FastFutureContext;
import io.aether.net.fastMeta.FastMetaType;
import io.aether.utils.dataio.DataIn;
import io.aether.utils.dataio.DataOut;

/**
 * One status record. No fields: nothing here reads any, so the wire form is empty. Inside this
 * package the name shadows java.lang.Record.
 */
public class Record {

    public static final FastMetaType<Record> META = new FastMetaType<Record>() {
        @Override
        public void serialize(FastFutureContext context, Record obj, DataOut out) {
        }

        @Override
        public Record deserialize(FastFutureContext context, DataIn in) {
            return new Record();
        }
    };
}
