/*
 * Holds one server entry (a short id, an int time, its address list, latitude and longitude, a
 * ServerType and an array of SignedKey) and converts it to and from the binary stream. META_BODY
 * writes and reads the fields in one fixed order and wraps any read failure in
 * SecurityConnectionDropException. META delegates to META_BODY and adds a second wrapping layer on
 * read. Instances hold only final fields, and equals, hashCode and toAString cover every field.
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

public class ServerDescriptorWithGeo implements ToString {

    /**
     * Encodes the fields back to back with no tags or total length, so the reader must consume
     * them in exactly the order they were written: id, time, address list, latitude, longitude,
     * type, then the keys.
     */
    public static final FastMetaType<ServerDescriptorWithGeo> META_BODY = new FastMetaType<ServerDescriptorWithGeo>() {

        @Override
        public void serialize(MetaContext context, ServerDescriptorWithGeo obj, DataOut out) {
            out.writeShort(obj.id);
            out.writeInt(obj.time);
            IPAddressAndPortsList.META.serialize(context, obj.ipAddress, out);

            out.writeDouble(obj.latitude);
            out.writeDouble(obj.longitude);

            ServerType.META.serialize(context, obj.type, out);

            // The key count goes out as a packed number ahead of the keys so the reader knows how
            // many SignedKey bodies follow; an empty array writes a count of 0 and nothing after
            // it.
            SerializerPackNumber.INSTANCE.put(out, obj.signingKeys.length);
            for (SignedKey v : obj.signingKeys) {
                SignedKey.META.serialize(context, v, out);
            }

        }

        @Override
        public ServerDescriptorWithGeo deserialize(MetaContext context, DataIn in) {
            // Every failure below is rethrown as a new SecurityConnectionDropException whose
            // message gains the "Body error: " prefix. This covers the negative-count check and
            // any SecurityConnectionDropException already raised by a nested reader.
            try {
                final short id = in.readShort();
                final int time = in.readInt();
                final IPAddressAndPortsList ipAddress = IPAddressAndPortsList.META.deserialize(context, in);

                // Geographical position.
                final double latitude = in.readDouble();
                final double longitude = in.readDouble();

                final ServerType type = ServerType.META.deserialize(context, in);

                final int arraySize = DeserializerPackNumber.INSTANCE.put(in).intValue();
                // A count that decodes below zero is rejected here, but it surfaces through the
                // catch below as a connection-drop exception rather than an
                // IllegalArgumentException.
                if (arraySize < 0) throw new IllegalArgumentException("Negative array size: " + arraySize);
                final List<SignedKey> signingKeysList = new ArrayList<>();
                for (int i = 0; i < arraySize; i++) {
                    signingKeysList.add(SignedKey.META.deserialize(context, in));
                }
                // The list grows by one key per iteration and is then copied into a right-sized
                // array, so a count of 0 yields an empty, non-null array that the constructor
                // accepts.
                final SignedKey[] signingKeys = signingKeysList.toArray(new SignedKey[0]);

                return new ServerDescriptorWithGeo(id, time, ipAddress, latitude, longitude, type, signingKeys);
            } catch (Exception e) {
                throw new SecurityConnectionDropException("Body error: " + e.getMessage());
            }

        }
    };
    public static final FastMetaType<ServerDescriptorWithGeo> META = new FastMetaType<ServerDescriptorWithGeo>() {

        @Override
        public void serialize(MetaContext context, ServerDescriptorWithGeo obj, DataOut out) {
            META_BODY.serialize(context, obj, out);
        }

        @Override
        public ServerDescriptorWithGeo deserialize(MetaContext context, DataIn in) {
            // An exception that is already a SecurityConnectionDropException passes through
            // untouched; any other exception is wrapped with the "Hierarchy error: " prefix.
            try {
                return META_BODY.deserialize(context, in);
            } catch (SecurityConnectionDropException se) {
                throw se;
            } catch (Exception e) {
                throw new SecurityConnectionDropException("Hierarchy error: " + e.getMessage());
            }
        }
    };
    protected final short id;
    protected final int time;
    protected final IPAddressAndPortsList ipAddress;
    protected final double latitude;
    protected final double longitude;
    protected final ServerType type;
    /**
     * Kept as the caller's array rather than a copy, and getSigningKeys returns that same
     * reference.
     */
    protected final SignedKey[] signingKeys;

    // constructor that requires all the fields:
    public ServerDescriptorWithGeo(final short id, final int time, final IPAddressAndPortsList ipAddress, final double latitude, final double longitude, final ServerType type, final SignedKey[] signingKeys) {
        // Only the three reference fields are checked; the primitive fields accept any value,
        // including NaN coordinates.
        if (ipAddress == null) throw new NullPointerException("Field 'ipAddress' cannot be null.");
        if (type == null) throw new NullPointerException("Field 'type' cannot be null.");
        if (signingKeys == null) throw new NullPointerException("Field 'signingKeys' cannot be null.");

        this.id = id;
        this.time = time;
        this.ipAddress = ipAddress;
        this.latitude = latitude;
        this.longitude = longitude;
        this.type = type;
        this.signingKeys = signingKeys;

    }

    public short getId() {
        return id;
    }

    public int getTime() {
        return time;
    }

    public IPAddressAndPortsList getIpAddress() {
        return ipAddress;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public ServerType getType() {
        return type;
    }

    public SignedKey[] getSigningKeys() {
        return signingKeys;
    }

    public boolean signingKeysContains(SignedKey el) {
        // Performs a linear scan using SignedKey.equals, so a key with equal content held in a
        // different instance still matches.
        return Arrays.asList(signingKeys).contains(el);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || !(o instanceof ServerDescriptorWithGeo)) return false;
        ServerDescriptorWithGeo that = (ServerDescriptorWithGeo) o;
        // Comparing coordinates through Objects.equals boxes them to Double, so NaN equals NaN and
        // 0.0 differs from -0.0; the key arrays are compared element by element in order.
        return Objects.equals(id, that.id) &&
                Objects.equals(time, that.time) &&
                Objects.equals(ipAddress, that.ipAddress) &&
                Objects.equals(latitude, that.latitude) &&
                Objects.equals(longitude, that.longitude) &&
                Objects.equals(type, that.type) &&
                Arrays.equals(signingKeys, that.signingKeys);
    }

    @Override
    public int hashCode() {
        // The array's content hash is passed instead of the array itself, so two descriptors equal
        // under Arrays.equals also get the same hash.
        return Objects.hash(id, time, ipAddress, latitude, longitude, type, Arrays.hashCode(signingKeys));
    }

    @Override
    public String toString() {
        return toString2();
    }

    @Override
    public AString toAString(AString sb) {
        sb.add("ServerDescriptorWithGeo(");
        sb.add("id:").add(id);
        sb.add(", ").add("time:").add(time);
        sb.add(", ").add("ipAddress:").add(ipAddress);
        sb.add(", ").add("latitude:").add(latitude);
        sb.add(", ").add("longitude:").add(longitude);
        sb.add(", ").add("type:").add(type);
        sb.add(", ").add("signingKeys:").add(signingKeys);
        sb.add(')');
        return sb;
    }

}
