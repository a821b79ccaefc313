/*
 * Groups an address with a port and a latitude/longitude pair, and defines their binary form. The
 * form is the address via IPAddress.META, then a 16-bit port, then two 64-bit doubles, in that
 * fixed order. META delegates to META_BODY and turns any other failure into a
 * SecurityConnectionDropException. Instances are immutable and are compared on all four fields.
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

public class IpInfo implements ToString {
    // META bodies and META
    
    public static final FastMetaType<IpInfo> META_BODY = new FastMetaType<>() {
        @Override public void serialize(MetaContext serializeContext, IpInfo obj, DataOut out) {
            IPAddress.META.serialize(serializeContext, obj.ip, out);
            out.writeShort(obj.port);
            out.writeDouble(obj.latitude);
            out.writeDouble(obj.longitude);
        }

        @Override public IpInfo deserialize(MetaContext serializeContext, DataIn in) {
            try {
                // Reads must mirror the write order exactly: address, port, latitude, longitude.
                IPAddress ip = IPAddress.META.deserialize(serializeContext, in);
                short port = in.readShort();
                double latitude = in.readDouble();
                double longitude = in.readDouble();

                return new IpInfo(ip, port, latitude, longitude);
            } catch(Exception e) { throw new SecurityConnectionDropException("Body error: " + e.getMessage()); }
        }
    };

    public static final FastMetaType<IpInfo> META = new FastMetaType<>() {
        @Override public void serialize(MetaContext serializeContext, IpInfo obj, DataOut out) { META_BODY.serialize(serializeContext, obj, out); }
        @Override public IpInfo deserialize(MetaContext serializeContext, DataIn in) {
            // Body errors pass through unchanged, and only other exceptions get the "Hierarchy
            // error" prefix.
            try { return META_BODY.deserialize(serializeContext, in); }
            catch(SecurityConnectionDropException se) { throw se; }
            catch(Exception e) { throw new SecurityConnectionDropException("Hierarchy error: " + e.getMessage()); }
        }
    };

    // Fields

    protected final IPAddress ip;
    /**
     * The port is a signed short, so a port above 32767 is held as a negative value. For example,
     * 443 stays 443, while 50000 is held as -15536.
     */
    protected final short port;
    protected final double latitude;
    protected final double longitude;

    // Constructor

    public IpInfo(IPAddress ip, short port, double latitude, double longitude) {
        // Only ip is checked. The port and coordinates are primitives and accept any value,
        // including NaN coordinates.
        if(ip == null) throw new NullPointerException("Field 'ip' cannot be null.");

        this.ip = ip;
        this.port = port;
        this.latitude = latitude;
        this.longitude = longitude;
    }

    // Getters

    public IPAddress getIp() { return ip; }
    public short getPort() { return port; }
    public double getLatitude() { return latitude; }
    public double getLongitude() { return longitude; }

    // Overriding methods

    @Override public boolean equals(Object o) {
        if (this == o) return true;
        if(o == null || !(o instanceof IpInfo)) return false;

        IpInfo that = (IpInfo) o;
        // Objects.equals on the boxed doubles uses Double.equals, so NaN equals NaN, while 0.0 and
        // -0.0 differ.
        return Objects.equals(ip, that.ip) && Objects.equals(port, that.port) && Objects.equals(latitude, that.latitude) && Objects.equals(longitude, that.longitude);
    }

    @Override public int hashCode() {
        return Objects.hash(ip, port, latitude, longitude);
    }

    // Utilities

    @Override public String toString() { return toString2(); }

    @Override public AString toAString(AString sb) {
        sb.add("IpInfo(");
        sb.add("ip:"); sb.add(ip);
        sb.add(", "); sb.add("port:"); sb.add(port);
        sb.add(", "); sb.add("latitude:"); sb.add(latitude);
        sb.add(", "); sb.add("longitude:"); sb.add(longitude);
        sb.add(')');
        return sb;
    }
}
