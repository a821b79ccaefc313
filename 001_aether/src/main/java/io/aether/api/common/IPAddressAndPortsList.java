/*
 * Holds a required array of IPAddressAndPorts entries and carries it through the binary stream as
 * a packed count followed by each entry in its own encoding. META_BODY passes every element to
 * IPAddressAndPorts.META in array order, and META adds the outer error layer shared with the other
 * message types. The array passed in is kept as the same reference, so equality, hashing and the
 * serialized form follow any later change to its contents.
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
import java.util.List;
import java.util.Objects;

public class IPAddressAndPortsList implements ToString, IPAddressAndPortsListUtil {
    // <editor-fold defaultstate="collapsed" desc="Standard methods: constructors, getters and toString">
    public static final FastMetaType<IPAddressAndPortsList> META_BODY = new FastMetaType<IPAddressAndPortsList>() {
        public void serialize(MetaContext context, IPAddressAndPortsList obj, DataOut out) {
            // Example: two entries write the packed number 2 and then the first and second entry
            // through IPAddressAndPorts.META. An empty array writes only 0.
            SerializerPackNumber.INSTANCE.put(out, obj.addresses.length);
            for(IPAddressAndPorts element : obj.addresses) IPAddressAndPorts.META.serialize(context, element, out);
        }

        public IPAddressAndPortsList deserialize(MetaContext context, DataIn in) {
            try {
                // A negative count is refused before any entry is read. Otherwise entries are
                // decoded one after another, and a failure in any one of them ends the whole call,
                // so no partial list is returned.
                int arraySize = DeserializerPackNumber.INSTANCE.put(in).intValue();
                if(arraySize < 0) throw new IllegalArgumentException("Negative array size: " + arraySize);
                List<IPAddressAndPorts> addressList = new ArrayList<>();
                for(int i = 0; i < arraySize; i++) addressList.add(IPAddressAndPorts.META.deserialize(context, in));
                // toArray with a zero-length prototype yields an array typed IPAddressAndPorts[]
                // and sized to the number of entries read.
                IPAddressAndPorts[] addresses = addressList.toArray(new IPAddressAndPorts[0]);

                return new IPAddressAndPortsList(
                    addresses
                );
            } catch(Exception e) { throw  new SecurityConnectionDropException("Body error: " + e.getMessage()); }
        }
    };
    public static final FastMetaType<IPAddressAndPortsList> META = new FastMetaType<IPAddressAndPortsList>() {
        public void serialize(MetaContext context, IPAddressAndPortsList obj, DataOut out) {
            META_BODY.serialize(context, obj, out);
        }
        public IPAddressAndPortsList deserialize(MetaContext context, DataIn in) {
            try { return META_BODY.deserialize(context, in); }
            catch(SecurityConnectionDropException se) { throw  se; }
            catch(Exception e) { throw  new SecurityConnectionDropException("Hierarchy error: " + e.getMessage()); }
        }
    };

    protected final IPAddressAndPorts[]     addresses;

    public IPAddressAndPortsList(
        IPAddressAndPorts[] addresses
    ) {
        // Only the array itself is checked. Individual entries are not, and an empty array is
        // allowed.
        if(addresses == null) throw new NullPointerException("Field 'addresses' cannot be null.");
        this.addresses     = addresses;
    }
    /**
    * This method returns required field
    */
    @Override
    public IPAddressAndPorts[] getAddresses()     {
        return addresses;
    }

    public boolean addressesContains(IPAddressAndPorts el) {
        // Scans all entries on every call. Membership therefore depends on the
        // equals of IPAddressAndPorts, and each call costs linear time.
        return Arrays.asList(addresses).contains(el);
    }

    @Override public boolean equals(Object o) {
        if(this == o) return true;
        if(o == null || (o instanceof IPAddressAndPortsList) == false) return false;
        IPAddressAndPortsList that = (IPAddressAndPortsList) o;
        // Arrays.equals compares the entries pairwise and in order, using their equals, so the
        // same addresses in a different order make the lists unequal.
        return true
            && Arrays.equals(addresses, that.addresses    );
    }

    @Override public int hashCode() {
        return Objects.hash(
            Arrays.hashCode(addresses));
    }
    @Override public String toString() {
        return toString2();
    }

    @Override public AString toAString(AString sb) {
        sb.add("IPAddressAndPortsList(");
        sb.add("addresses").add(':').add(addresses);
        sb.add(')');
        return sb;
    }

    // </editor-fold>
}
