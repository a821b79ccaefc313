/*
 * Holds the arguments of a packet size probe, a run id, a sequence number and a byte payload, and
 * encodes them for the wire. META_BODY writes the two ints, then the payload length through
 * SerializerPackNumber, then the raw bytes. Its deserialize reads them back in that order and
 * checks the length against the bytes still readable before allocating. META delegates to the body
 * handler and turns other failures into SecurityConnectionDropException, which drops the
 * connection. Equality and hashing compare the payload by content.
 */
package io.aether.api.clientserverapi;

import io.aether.net.fastMeta.DeserializerPackNumber;
import io.aether.net.fastMeta.FastMetaType;
import io.aether.net.fastMeta.MetaContext;
import io.aether.net.fastMeta.SecurityConnectionDropException;
import io.aether.net.fastMeta.SerializerPackNumber;
import io.aether.utils.AString;
import io.aether.utils.ToString;
import io.aether.utils.dataio.DataIn;
import io.aether.utils.dataio.DataOut;

/**
 * Arguments provided with call to
 * {@link AuthorizedApi#probeMaxPacketSize(int, int, byte[])}.
 */
// [fastMeta]
public class AuthorizedApiProbePacketArguments implements ToString {
//@formatter:on

    /**
    * Body type handler. For manual body field handling and pipeline alteration.
    */
    public static final FastMetaType<AuthorizedApiProbePacketArguments> META_BODY = new FastMetaType<AuthorizedApiProbePacketArguments>() {
        @Override public void serialize(MetaContext context, AuthorizedApiProbePacketArguments obj, DataOut out) {
            out.writeInt(obj.testId);
            out.writeInt(obj.sequence);
            // The length prefix must come before the bytes so the reader knows how many to take;
            // payload is never null for objects made through the constructor, which rejects null.
            SerializerPackNumber.INSTANCE.put(out, obj.payload.length);
            out.write(obj.payload);
        }

        @Override public AuthorizedApiProbePacketArguments deserialize(MetaContext context, DataIn in) {
            try {
                int testId = in.readInt();
                int sequence = in.readInt();

                // Reads back the length written by SerializerPackNumber, narrowed to an int with
                // intValue().
                int arraySize = DeserializerPackNumber.INSTANCE.put(in).intValue();
                // Rejects a negative length, or one larger than what is left to read, before the
                // array is allocated. With 10 readable bytes, a prefix of 1000 is refused here
                // instead of allocating a 1000 byte buffer.
                if (arraySize < 0 || arraySize > in.getSizeForRead()) {
                    throw new SecurityConnectionDropException("Invalid array size: " + arraySize);
                }
                byte[] payload = new byte[arraySize];
                in.read(payload);
                AuthorizedApiProbePacketArguments obj = new AuthorizedApiProbePacketArguments(testId, sequence, payload);
                return obj;
            } catch (Exception e) { // wrap in security exception.
                throw new SecurityConnectionDropException("Body error: " + e.getMessage());
            }
        }
    };

    /**
    * Type handler. Heavy body's and a possible instance.
    */
    public static final FastMetaType<AuthorizedApiProbePacketArguments> META = new FastMetaType<AuthorizedApiProbePacketArguments>() {
        @Override public void serialize(MetaContext context, AuthorizedApiProbePacketArguments obj, DataOut out) {
                META_BODY.serialize(context, obj, out);
        }

        @Override public AuthorizedApiProbePacketArguments deserialize(MetaContext context, DataIn in) {

            try {
                return META_BODY.deserialize(context, in);
            } catch (SecurityConnectionDropException se) {
                throw se;
            } catch (Exception e) {
                throw new SecurityConnectionDropException("Hierarchy error: " + e.getMessage());
            }

        }
    };

    protected final int testId;
    protected final int sequence;
    protected final byte[] payload;


    /**
    * Full constructor with 3 arguments.
    */
    public AuthorizedApiProbePacketArguments(final int testId, final int sequence, final byte[] payload) {
        // Null is refused up front so serialize can read payload.length without a check; the array
        // itself is stored by reference, not copied.
        if (payload == null) throw new NullPointerException("Field 'payload' cannot be null.");
        this.testId = testId;
        this.sequence = sequence;
        this.payload = payload;
    }
    
    // [getters]
    /**
     * Id to distinguish different probe runs.
     */
    public int getTestId() {
        return testId;
    }

    /**
     * An incrementing sequence of probing packets.
     */
    public int getSequence() {
        return sequence;
    }

    /**
     * Actual probe packet junk payload.
     */
    public byte[] getPayload() {
        // Returns the stored array itself, so changes made through it alter this instance and also
        // its equals and hashCode results.
        return payload;
    }

    // [/getters]

    // [arrayUtils]

    /**
     * Check if payload array contains given value.
     */
    public boolean payloadContains(final byte el) {  for (byte b : payload) { if (b == el) return true; } return false; }
    // [/arrayUtils]

//[#special-methods]
    @Override public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || !(o instanceof AuthorizedApiProbePacketArguments)) {
            return false;
        }
        final AuthorizedApiProbePacketArguments that = (AuthorizedApiProbePacketArguments) o;
        return java.util.Objects.equals(testId, that.testId) &&
            java.util.Objects.equals(sequence, that.sequence) &&
            java.util.Arrays.equals(payload, that.payload);
    }

    @Override
    public int hashCode() {
        // Arrays.hashCode hashes the payload contents, matching the content comparison in equals.
        // Two instances with equal ids, sequences and byte contents get the same hash even when
        // they hold different arrays.
        return java.util.Objects.hash(testId, sequence, java.util.Arrays.hashCode(payload));
    }

    @Override public String toString() {
        return toString2();
    }

    @Override
    public AString toAString(final AString sb) {
        sb.add("AuthorizedApiProbePacketArguments(");
        sb.add("testId:").add(testId);
        sb.add(", ");
        sb.add("sequence:").add(sequence);
        sb.add(", ");
        sb.add("payload:").add(payload);
        sb.add(')');
        return sb;
    }

//[/special-methods]
}
