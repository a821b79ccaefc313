/*
 * Resolves a URI's host into address objects for the wire format: an IPAddressV4 or IPAddressV6
 * for each resolved address, plus an IPAddressWeb holding the UTF-8 host name when the host
 * contains a letter.
 */
package io.aether.api.common;

import io.aether.utils.flow.Flow;

import java.net.InetAddress;
import java.net.URI;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.util.Objects;

public interface IPAddressUtil {
    static IPAddress[] of(URI uri) {
        try {
            String host = uri.getHost();
            boolean isDomain = host.chars().anyMatch(Character::isLetter);

            InetAddress[] addresses = InetAddress.getAllByName(host);
            Flow<IPAddress> flow = Flow.flow(addresses).map(a -> {
                byte[] b = a.getAddress();
                if (b.length == 4) return new IPAddressV4(b);
                else if (b.length == 16) return new IPAddressV6(b);
                // Lengths other than 4 or 16 give null, which the filter then drops.
                return null;
            }).filter(Objects::nonNull);
            if (isDomain) flow = flow.add(new IPAddressWeb(host.getBytes(StandardCharsets.UTF_8)));

            return flow.toArray(IPAddress.class);
        } catch (UnknownHostException e) {
            throw new RuntimeException(e);
        }
    }
}
