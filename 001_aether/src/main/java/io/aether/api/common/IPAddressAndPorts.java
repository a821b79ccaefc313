/*
 * Pairs one address with an array of CoderAndPort entries and converts the pair to and from a byte
 * stream. The encoding is the address through IPAddress.META, so its one-byte subtype tag comes
 * first, followed by a packed element count and then each CoderAndPort in order. For example, an
 * IPv4 address with two entries encodes as tag byte 1, the IPAddressV4 body, packed count 2, and
 * then the two CoderAndPort encodings. META delegates to META_BODY and passes on or wraps reading
 * failures as SecurityConnectionDropException.
 */
package io.aether.api.common;

import io.aether.net.fastMeta.DeserializerPackNumber;
import io.aether.net.fastMeta.FastMetaType;
import io.aether.net.fastMeta.MetaContext;
import io.aether.net.fastMeta.SecurityConnectionDropException;
import io.aether.net.fastMeta.SerializerPackNumber;
import io.aether.utils.AString;
import io.aether.utils.ToString;
import io.aether.utils.dataio.DataIn;
import io.aether.utils.dataio.DataOut;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Objects;

public class IPAddressAndPorts implements ToString {
    
    public static final FastMetaType<IPAddressAndPorts> META_BODY = new FastMetaType<>() {
        @Override
        public void serialize(MetaContext context, IPAddressAndPorts obj, DataOut out) {
            IPAddress.META.serialize(context, obj.address, out);
            // The count uses the packed number format that DeserializerPackNumber reads back; an
            // empty array writes a count of 0 and no elements.
            SerializerPackNumber.INSTANCE.put(out, obj.coderAndPorts.length);
            for(final var el : obj.coderAndPorts)
                CoderAndPort.META.serialize(context, el, out);
        }
        @Override
        public IPAddressAndPorts deserialize(MetaContext context, DataIn in) {
            try{
                // Address failures arrive here already wrapped with "Hierarchy error: ", and the
                // catch below wraps them again with "Body error: ".
                final var address = IPAddress.META.deserialize(context, in);
                final int arraySize = DeserializerPackNumber.INSTANCE.put(in).intValue();
                // A negative count is rejected before the loop; a count of 0 skips the loop and
                // gives an empty array, not null.
                if(arraySize < 0) throw new IllegalStateException("Bad array size "+arraySize+" for field 'coderAndPorts'");
                // Elements are gathered into a list and turned into an array only after all
                // arraySize reads succeed; if any read fails, no object is built.
                final var coderAndPortsList = new ArrayList<CoderAndPort>();
                for(int index = 0; index < arraySize; index++){
                    coderAndPortsList.add(CoderAndPort.META.deserialize(context, in));
                }
                final var coderAndPorts = coderAndPortsList.toArray(new CoderAndPort[0]);
                return new IPAddressAndPorts(address, coderAndPorts);
            }catch(Exception e){
                // Every exception here, including ones that are already
                // SecurityConnectionDropException, is rewrapped with a "Body error: " prefix.
                throw new SecurityConnectionDropException("Body error: "+e.getMessage());
            }
        }
    };

    
    public static final FastMetaType<IPAddressAndPorts> META = new FastMetaType<>() {
        @Override
        public void serialize(MetaContext context, IPAddressAndPorts obj, DataOut out){
            META_BODY.serialize(context, obj, out);
        }
        @Override
        public IPAddressAndPorts deserialize(MetaContext context, DataIn in){
            try{
                return META_BODY.deserialize(context, in);
            }catch(SecurityConnectionDropException se){
                // Exceptions from the body are rethrown as they are, so META adds no second
                // prefix.
                throw se;
            }catch(Exception e){
                throw new SecurityConnectionDropException("Hierarchy error: "+e.getMessage());
            }
        }
    };

    protected final IPAddress address;
    /**
     * Entries keep the order they were given in or read in, and that order is the order
     * serialization writes them.
     */
    protected final CoderAndPort[] coderAndPorts;

    public IPAddressAndPorts(IPAddress address, CoderAndPort[] coderAndPorts) {
        // Both fields are required to be non-null, but the array may be empty, which encodes as a
        // count of 0.
        if(address==null) throw new NullPointerException("Field 'address' cannot be null.");
        if(coderAndPorts==null) throw new NullPointerException("Field 'coderAndPorts' cannot be null.");
        this.address = address;
        this.coderAndPorts = coderAndPorts;
    }

    public IPAddress getAddress(){ return address; }

    public CoderAndPort[] getCoderAndPorts(){ return coderAndPorts; }

    /**
     * Checks each element with CoderAndPort.equals, so it may scan the whole array.
     */
    public boolean coderAndPortsContains(CoderAndPort el){ return Arrays.asList(coderAndPorts).contains(el); }

    @Override
    public boolean equals(Object o){
        if(this == o) return true;
        if(o != null) if(o instanceof IPAddressAndPorts){
            IPAddressAndPorts that = (IPAddressAndPorts) o;
            // Entries are compared by position, so the same entries in a different order are not
            // equal.
            return Objects.equals(address, that.address) && Arrays.equals(coderAndPorts, that.coderAndPorts);
        }
        return false;
    }

    @Override
    public int hashCode() {
        // Hashes the address together with the order-sensitive hash of the array, so it covers the
        // same parts as equals.
        return Objects.hash(address, Arrays.hashCode(coderAndPorts));
    }

    @Override
    public String toString(){ return toString2(); }

    @Override
    public AString toAString(AString sb){
        sb.add("IPAddressAndPorts(");
        sb.add("address:").add(address).add(", ");
        // Lists the entries after the address, in the order held in the array.
        sb.add("coderAndPorts:").add(coderAndPorts);
        sb.add(')');
        return sb;
    }
}
