/*
 * Tests the conversions in CryptoUtils between the runtime crypto types (keys, signs, signed keys)
 * and the api/common wire model, for every CryptoLib. Each object is converted to its wire form,
 * serialized and deserialized through its META, then converted back and compared by text form or
 * by checking signatures. A server descriptor built from addresses and a signed key is
 * round-tripped too. Bytes starting with an unknown type id must drop the connection.
 */
package io.aether.api;

import io.aether.api.common.AetherCodec;
import io.aether.api.common.CoderAndPort;
import io.aether.api.common.CryptoLib;
import io.aether.api.common.IPAddressAndPorts;
import io.aether.api.common.IPAddressAndPortsList;
import io.aether.api.common.IPAddressV4;
import io.aether.api.common.Key;
import io.aether.api.common.ServerDescriptor;
import io.aether.crypto.AKey;
import io.aether.crypto.CryptoProvider;
import io.aether.crypto.CryptoProviderFactory;
import io.aether.crypto.PairAsymKeys;
import io.aether.crypto.PairSignKeys;
import io.aether.crypto.Sign;
import io.aether.crypto.SignedKey;
import io.aether.crypto.Signer;
import io.aether.net.fastMeta.SecurityConnectionDropException;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.EnumSource;

import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

class CryptoUtilsTest {

    /** Runtime keys and signs go to the wire model and back, through the api/common codecs. */
    @ParameterizedTest
    @EnumSource(CryptoLib.class)
    void keysAndSignsCrossTheWire(CryptoLib lib) {
        CryptoProvider p = CryptoProviderFactory.getProvider(lib.name());
        PairAsymKeys asym = p.createAsymmetricKeys();
        PairSignKeys signKeys = p.createSignKeys();
        for (AKey k : List.of(p.createSymmetricKey(), asym.getPublicKey(), asym.getPrivateKey(),
                signKeys.getPublicKey(), signKeys.getPrivateKey())) {
            // The explicit type arguments choose what CryptoUtils.of returns. Comparing
            // keyToString of the original and the restored key shows the round trip kept
            // everything that text form shows.
            Key wire = Key.META.deserialize(Key.META.serialize(CryptoUtils.<Key>of(k)));
            assertEquals(k.keyToString(), CryptoUtils.<AKey>of(wire).keyToString());
        }

        Signer signer = p.createSigner(signKeys);
        byte[] data = {1, 2, 3};
        io.aether.api.common.Sign wireSign = io.aether.api.common.Sign.META.deserialize(
                io.aether.api.common.Sign.META.serialize(CryptoUtils.of(signer.sign(data))));
        Sign sign = CryptoUtils.of(wireSign);
        // The provider name must survive the wire trip along with the sign bytes.
        assertEquals(lib.name(), sign.getProviderName());
        assertTrue(signer.checkSign(data, sign));

        io.aether.api.common.SignedKey wireSigned = CryptoUtils.of(new SignedKey(asym.getPublicKey(), signer));
        assertEquals(wireSigned, io.aether.api.common.SignedKey.META.deserialize(io.aether.api.common.SignedKey.META.serialize(wireSigned)));
        SignedKey back = CryptoUtils.of(wireSigned);
        // verifySign passes with the signer that signed the key and fails with a freshly created
        // signer, so the result depends on the actual signing key.
        assertTrue(CryptoUtils.verifySign(back, List.of(signer)));
        assertFalse(CryptoUtils.verifySign(back, List.of(p.createSigner())));

        // One loopback IPv4 address with two codec/port pairs, TCP on 9010 and WS on 9011. It is
        // round-tripped alone, then inside a ServerDescriptor whose first argument is 3.
        IPAddressAndPortsList addresses = new IPAddressAndPortsList(new IPAddressAndPorts[]{
                new IPAddressAndPorts(new IPAddressV4(new byte[]{127, 0, 0, 1}),
                        new CoderAndPort[]{new CoderAndPort(AetherCodec.TCP, (short) 9010), new CoderAndPort(AetherCodec.WS, (short) 9011)})});
        assertEquals(addresses, IPAddressAndPortsList.META.deserialize(IPAddressAndPortsList.META.serialize(addresses)));
        ServerDescriptor sd = new ServerDescriptor((short) 3, addresses, new io.aether.api.common.SignedKey[]{wireSigned});
        assertEquals(sd, ServerDescriptor.META.deserialize(ServerDescriptor.META.serialize(sd)));
    }

    @Test
    void unknownWireTypeIdsAreRefused() {
        // A leading byte of 99 matches no known type, and the decoder must throw
        // SecurityConnectionDropException for both Key and Sign.
        assertThrows(SecurityConnectionDropException.class, () -> Key.META.deserialize(new byte[]{99, 0}));
        assertThrows(SecurityConnectionDropException.class, () -> io.aether.api.common.Sign.META.deserialize(new byte[]{99, 0}));
    }
}
