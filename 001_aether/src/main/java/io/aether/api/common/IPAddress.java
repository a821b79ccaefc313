/*
 * Abstract base for addresses, encoded as a one-byte subtype tag followed by that subtype's body.
 * Serialization takes the tag from getAetherTypeId and hands off to the body serializer of
 * IPAddressV4 (1), IPAddressV6 (2) or IPAddressWeb (3). Deserialization reads the same byte and
 * calls the matching body reader. A subtype is only readable and writable through META if it is
 * listed in both switches.
 */
package io.aether.api.common;

import io.aether.net.fastMeta.FastMetaHierarchyType;
import io.aether.net.fastMeta.FastMetaType;
import io.aether.net.fastMeta.MetaContext;
import io.aether.net.fastMeta.SecurityConnectionDropException;
import io.aether.utils.AString;
import io.aether.utils.ToString;
import io.aether.utils.dataio.DataIn;
import io.aether.utils.dataio.DataOut;

public abstract class IPAddress implements ToString, FastMetaHierarchyType, IPAddressUtil {
    @Override
    public int getAetherTypeId() {
        // -1 is not a tag that META accepts, so only a subclass that returns 1, 2 or 3 can be
        // serialized.
        return -1;
    }

    public abstract byte[] getData();

    public static final FastMetaType<IPAddress> META = new FastMetaType<>() {
        @Override
        public void serialize(MetaContext context, IPAddress obj, DataOut out) {
            // The tag goes out first as a single byte, before the body is written.
            out.writeByte(obj.getAetherTypeId());
            switch(obj.getAetherTypeId()){
                case 1: IPAddressV4.META_BODY.serialize(context, (IPAddressV4) obj, out); break;
                case 2: IPAddressV6.META_BODY.serialize(context, (IPAddressV6) obj, out); break;
                case 3: IPAddressWeb.META_BODY.serialize(context, (IPAddressWeb) obj, out); break;
                default:
                    // Reached for the base id -1 or any other unlisted id, after the tag byte has
                    // already been written to out.
                    throw new IllegalStateException("Cannot serialize 'IPAddress' with unknown type id "+obj.getAetherTypeId());
            }
        }
        @Override
        public IPAddress deserialize(MetaContext context, DataIn in) {
            try{
                // Read as unsigned, so a tag byte of 0xFF gives 255 and falls to the default case
                // rather than becoming a negative id.
                final int typeId = in.readUByte();
                switch(typeId){
                    case 1: return IPAddressV4.META_BODY.deserialize(context, in);
                    case 2: return IPAddressV6.META_BODY.deserialize(context, in);
                    case 3: return IPAddressWeb.META_BODY.deserialize(context, in);
                    default:
                        throw new IllegalStateException("Bad type id "+typeId+" for type 'IPAddress'");
                }
            }catch(SecurityConnectionDropException se){
                // Errors that the body readers already wrapped are passed on unchanged; unknown
                // tags and other errors get a "Hierarchy error: " prefix.
                throw se;
            }catch(Exception e){
                throw new SecurityConnectionDropException("Hierarchy error: "+e.getMessage());
            }
        }
    };

    @Override
    public boolean equals(Object o){
        if(this == o) return true;
        if(o != null) if(o instanceof IPAddress){
            IPAddress that = (IPAddress) o;
            return true;
        }
        return false;
    }

    @Override
    public int hashCode() {
        return 0;
    }

    @Override
    public String toString(){ return toString2(); }

    @Override
    public AString toAString(AString sb){
        sb.add("IPAddress(");
        sb.add(')');
        return sb;
    }
}
