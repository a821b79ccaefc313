/*
 * Converts a set of addresses, each with codec-and-port entries, into URIs, and builds such a list
 * back from URIs. getURI and toURIs both walk getAddresses(). Web addresses use their UTF-8 bytes
 * as the host text. Raw IPv4 or IPv6 bytes go through InetAddress, and IPv6 hosts are bracketed.
 * The static of method goes the other way: it groups URIs by the IPAddress values that
 * IPAddressUtil derives from each one, so each distinct address gets one entry holding a
 * CoderAndPort per URI.
 */
package io.aether.api.common;

import io.aether.logger.Log;
import io.aether.utils.AString;
import io.aether.utils.flow.Flow;

import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.URI;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public interface IPAddressAndPortsListUtil {

    public IPAddressAndPorts[] getAddresses();

    /**
     * Returns the first match, searching addresses in order and then their coders in order, whose
     * codec is the same instance as the argument. A codec listed on several addresses yields only
     * the earliest one. If nothing matches anywhere, an IllegalStateException is thrown.
     */
    public default URI getURI(AetherCodec codec) {
        for (IPAddressAndPorts address: getAddresses()) {
            for (CoderAndPort coderAndPort: address.getCoderAndPorts()) {
                if (coderAndPort.getCodec() == codec) {
                    if (address.getAddress() instanceof IPAddressWeb) {
                        // For IPAddressWeb the data bytes are the host text itself, in UTF-8 as
                        // IPAddressUtil encodes it.
                        return URI.create(codec.name().toLowerCase() + "://" + new String(address.address.getData(), StandardCharsets.UTF_8) + ":" + CoderAndPortUtil.port(coderAndPort));
                    } else {
                        try {
                            InetAddress ia = InetAddress.getByAddress(address.getAddress().getData());
                            // IPv6 literals must be bracketed in a URI authority
                            String host = ia instanceof Inet6Address ? "[" + ia.getHostAddress() + "]" : ia.getHostAddress();
                            return URI.create(codec.name().toLowerCase() + "://" + host + ":" + CoderAndPortUtil.port(coderAndPort));
                        } catch (UnknownHostException e) {
                            throw new RuntimeException(e);
                        }
                    }
                }
            }
        }

        throw new IllegalStateException("uri is not found for codec: " + codec);
    }

    public default URI[] toURIs() {
        try {
            // Because this is a set, two entries giving the same scheme, host and port produce one
            // URI. The returned array follows the HashSet's order, not the input order.
            Set<URI> res = new HashSet<>();
            for (IPAddressAndPorts address: getAddresses()) {
                String inetAddress;
                if (address.getAddress() instanceof IPAddressWeb) {
                    inetAddress = new String(address.getAddress().getData(), StandardCharsets.UTF_8);
                } else {
                    InetAddress ia = InetAddress.getByAddress(address.getAddress().getData());
                    if (ia instanceof Inet6Address) {
                        inetAddress = "[" + ia.getHostAddress() + "]";
                    } else {
                        inetAddress = ia.getHostAddress();
                    }
                }

                for (CoderAndPort coderAndPort : address.getCoderAndPorts()) {
                    res.add(URI.create(coderAndPort.getCodec().name().toLowerCase() + "://" + inetAddress + ":" + CoderAndPortUtil.port(coderAndPort)));
                }
            }

            return res.toArray(new URI[0]);
        } catch (UnknownHostException e) {
            Log.error(AString.of().add(this).toString(), e);
            throw new RuntimeException(toString(), e);
        }
    }

    public static IPAddressAndPortsList of(List<URI> uris) {
        // Keyed by IPAddress, so the grouping relies on its equals and hashCode. For IPv4 and IPv6
        // these include a byte-by-byte comparison of the address data.
        Map<IPAddress, Set<URI>> map = new HashMap<>();
        for (URI uri: uris) {
            for (IPAddress address : IPAddressUtil.of(uri)) {
                map.computeIfAbsent(address, (k) -> new HashSet<>()).add(uri);
            }
        }

        return new IPAddressAndPortsList(Flow.flow(map.entrySet()).map((entry) -> {
            return new IPAddressAndPorts(entry.getKey(), Flow.flow(entry.getValue()).map(CoderAndPortUtil::of).toArray(CoderAndPort.class));
        }).toArray(IPAddressAndPorts.class));
    }

}
