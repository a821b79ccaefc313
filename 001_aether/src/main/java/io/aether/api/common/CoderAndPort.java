/*
 * Pairs a transport codec with a port number and serializes them as the codec's one-byte ordinal
 * followed by the port written with writeShort. The port is kept in a signed short, so values
 * above 32767 are held as negatives, and CoderAndPortUtil.port converts them back. META_BODY
 * handles the fields and META adds the shared outer error handling.
 */
package io.aether.api.common;

import io.aether.net.fastMeta.FastMetaType;
import io.aether.net.fastMeta.MetaContext;
import io.aether.net.fastMeta.SecurityConnectionDropException;
import io.aether.utils.AString;
import io.aether.utils.ToString;
import io.aether.utils.dataio.DataIn;
import io.aether.utils.dataio.DataOut;

import java.util.Objects;

public class CoderAndPort implements ToString, CoderAndPortUtil {
    // <editor-fold defaultstate="collapsed" desc="Standard methods: constructors, getters and toString">
    public static final FastMetaType<CoderAndPort> META_BODY = new FastMetaType<CoderAndPort>() {
        public void serialize(MetaContext context, CoderAndPort obj, DataOut out) {
            AetherCodec.META                  .serialize(context, obj.codec, out);
            // The short's 16 bits carry the whole unsigned port range. For example, port 50000 is
            // stored as -15536 and written with those same bits.
            out.writeShort(obj.port);
        }

        public CoderAndPort deserialize(MetaContext context, DataIn in) {
            try {
                AetherCodec codec               = AetherCodec.META                .deserialize(context, in);
                // The codec is read first, so an unknown codec byte makes AetherCodec.META throw
                // before the port is read.
                short port                      = in.readShort();

                return new CoderAndPort(
                    codec,
                    port
                );
            } catch(Exception e) { throw  new SecurityConnectionDropException("Body error: " + e.getMessage()); }
        }
    };
    public static final FastMetaType<CoderAndPort> META = new FastMetaType<CoderAndPort>() {
        public void serialize(MetaContext context, CoderAndPort obj, DataOut out) {
            META_BODY.serialize(context, obj, out);
        }
        public CoderAndPort deserialize(MetaContext context, DataIn in) {
            try { return META_BODY.deserialize(context, in); }
            catch(SecurityConnectionDropException se) { throw  se; }
            catch(Exception e) { throw  new SecurityConnectionDropException("Hierarchy error: " + e.getMessage()); }
        }
    };

    protected final AetherCodec     codec;
    protected final short     port;

    public CoderAndPort(
        AetherCodec codec,
        short port
    ) {
        // Only the codec is checked, and any short value, including 0 or a negative one, is
        // accepted as the port.
        if(codec == null) throw new NullPointerException("Field 'codec' cannot be null.");

        this.codec     = codec;
        this.port     = port;
    }
    /**
    * This method returns required field
    */
    public AetherCodec getCodec()     {
        return codec;
    }
    /**
    * This method returns required field
    */
    public short getPort()     {
        // Returns the raw signed value, for example -15536 for port 50000. CoderAndPortUtil.port
        // gives the unsigned number.
        return port;
    }

    @Override public boolean equals(Object o) {
        if(this == o) return true;
        if(o == null || (o instanceof CoderAndPort) == false) return false;
        CoderAndPort that = (CoderAndPort) o;
        return true
            && Objects.equals(codec    , that.codec    )
            && Objects.equals(port    , that.port    );
    }

    @Override public int hashCode() {
        return Objects.hash(
            codec    ,
            port    );
    }
    @Override public String toString() {
        return toString2();
    }

    @Override public AString toAString(AString sb) {
        sb.add("CoderAndPort(");
        sb.add("codec").add(':').add(codec).add(", ");
        sb.add("port").add(':').add(port);
        sb.add(')');
        return sb;
    }

    // </editor-fold>
}
