/*
 * Holds one server's short id, its address list and its signing keys, and converts them to and
 * from the fastMeta binary form. META_BODY writes the id as a short, hands the address to
 * IPAddressAndPortsList.META, then writes a packed key count followed by each key through
 * SignedKey.META. Its deserialize reads the same fields in the same order, so the two directions
 * must change together. META wraps META_BODY and turns any other failure into a
 * SecurityConnectionDropException.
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

/**
 * Describes a server of the network: its id, its address and its signing keys.
 */
public class ServerDescriptor implements ToString {
    /**
     * Stored as given; any short value, negative ones included, is accepted and written as two
     * bytes.
     */
    protected final short id;
    protected final IPAddressAndPortsList ipAddress;
    protected final SignedKey[] signingKeys;

    /**
     * Rejects a null address or a null key array with NullPointerException; the id is a primitive
     * and needs no check. The key array is kept by reference, so later writes to the caller's
     * array show through getSigningKeys, equals and serialization.
     */
    public ServerDescriptor(short id, IPAddressAndPortsList ipAddress, SignedKey[] signingKeys) {
        if (ipAddress == null) {
            throw new NullPointerException("Field 'ipAddress' cannot be null.");
        }
        if (signingKeys == null) {
            throw new NullPointerException("Field 'signingKeys' cannot be null.");
        }
        this.id = id;
        this.ipAddress = ipAddress;
        this.signingKeys = signingKeys;
    }

    /**
     * Server Identifier
     */
    public short getId() { return id; }

    /**
     * Where to connect to access this server. Never null.
     */
    public IPAddressAndPortsList getIpAddress() { return ipAddress; }

    /**
     * Signatures keys of the server. Can be empty.
     */
    public SignedKey[] getSigningKeys() { return signingKeys; }

    /**
     * True if this array contains the given element
     */
    public boolean signingKeysContains(SignedKey el) { return Arrays.asList(signingKeys).contains(el); }

    /**
     * Compares the key arrays element by element with Arrays.equals, so two descriptors built from
     * distinct but equal arrays are equal; hashCode matches this by hashing array contents rather
     * than array identity.
     */
    @Override public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || !(o instanceof ServerDescriptor)) return false;
        ServerDescriptor that = (ServerDescriptor) o;
        return Objects.equals(id, that.id)
            && Objects.equals(ipAddress, that.ipAddress)
            && Arrays.equals(signingKeys, that.signingKeys)
            ;
    }
    @Override public int hashCode() {
        return Objects.hash(id, ipAddress, Arrays.hashCode(signingKeys));
    }
    @Override public String toString() { return toString2(); }
    @Override public AString toAString(AString sb) {
        sb.add("ServerDescriptor(");
        sb.add("id:"); sb.add(id); sb.add(", ");
        sb.add("ipAddress:"); sb.add(ipAddress); sb.add(", ");
        sb.add("signingKeys:"); sb.add(signingKeys);
        sb.add(')');
        return sb;
    }


    public static final FastMetaType<ServerDescriptor> META_BODY = new FastMetaType<ServerDescriptor>() {
        @Override public void serialize(MetaContext context, ServerDescriptor obj, DataOut out) {
            out.writeShort(obj.id);
            IPAddressAndPortsList.META.serialize(context, obj.ipAddress, out);
            // The count is written in packed form ahead of the keys; for two keys the stream holds
            // the short id, the address encoding, the packed number 2, then the two key encodings
            // in array order.
            SerializerPackNumber.INSTANCE.put(out, obj.signingKeys.length);
            for (SignedKey signingKey : obj.signingKeys) {
                SignedKey.META.serialize(context, signingKey, out);
            }
        }

        @Override public ServerDescriptor deserialize(MetaContext context, DataIn in) {
            try {
                final short id = in.readShort();
                final IPAddressAndPortsList ipAddress = IPAddressAndPortsList.META.deserialize(context, in);
                // The key count comes from the stream; keys are collected as they are read.
                final int arraySize = DeserializerPackNumber.INSTANCE.put(in).intValue();
                final List<SignedKey> keyList = new ArrayList<>();
                for (int i = 0; i < arraySize; i++) { keyList.add(SignedKey.META.deserialize(context, in)); }
                final SignedKey[] signingKeys = keyList.toArray(new SignedKey[0]);
                return new ServerDescriptor(id, ipAddress, signingKeys);
            } catch (Exception e) {
                // Any failure while reading, including one from the constructor's null checks,
                // surfaces as a SecurityConnectionDropException whose message starts with Body
                // error.
                throw new SecurityConnectionDropException("Body error: " + e.getMessage());
            }
        }
    };

    public static final FastMetaType<ServerDescriptor> META = new FastMetaType<ServerDescriptor>() {
        @Override public void serialize(MetaContext context, ServerDescriptor obj, DataOut out) {
            META_BODY.serialize(context, obj, out);
        }

        @Override public ServerDescriptor deserialize(MetaContext context, DataIn in) {
            try {
                return META_BODY.deserialize(context, in);
            } catch (SecurityConnectionDropException se) {
                // A body failure is passed on unchanged so its Body error message is not wrapped
                // again; only other exceptions get the Hierarchy error prefix.
                throw se;
            } catch (Exception e) {
                throw new SecurityConnectionDropException("Hierarchy error: " + e.getMessage());
            }
        }
    };
}
