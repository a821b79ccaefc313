/*
 * Encodes non-negative longs as a base-width little-endian header followed by zero or more
 * extension fields, each tier's field twice as wide as the last. A header up to the first limit is
 * the value itself. Otherwise each field folds into a running value as (v − limit − 1)·2^(8·width)
 * + limit + 1 + field, and decoding stops once that value is within the next tier's limit. The
 * constructor validates the limits and precomputes maxEncodable, which serialize and deserialize
 * both enforce; serialize inverts the fold from the highest tier down.
 */
package io.aether.net.fastMeta;

import io.aether.utils.dataio.DataIn;
import io.aether.utils.dataio.DataOut;

import java.math.BigInteger;

final class TieredIntFastMeta implements FastMetaType<Long> {
    private static final BigInteger ONE = BigInteger.ONE, LONG_MAX = BigInteger.valueOf(Long.MAX_VALUE),
            UINT32_MAX = BigInteger.valueOf(0xFFFFFFFFL);

    private final int baseBytes;
    private final BigInteger word;
    private final BigInteger[] limits;
    private final BigInteger maxEncodable;

    /**
     * Allowed shapes follow from baseBytes·2^count ≤ 8: base 1 takes one to three limits, base 2
     * takes one or two, and base 4 takes exactly one.
     */
    TieredIntFastMeta(int baseBytes, long... rawLimits) {
        if (baseBytes != 1 && baseBytes != 2 && baseBytes != 4)
            throw new IllegalArgumentException("TieredInt minTierBytes must be 1, 2, or 4");
        if (rawLimits == null || rawLimits.length < 1 || rawLimits.length > 3
                || baseBytes * (1 << rawLimits.length) > 8)
            throw new IllegalArgumentException("Invalid TieredInt tier count for " + baseBytes + "-byte base");
        this.baseBytes = baseBytes;
        this.word = ONE.shiftLeft(8 * baseBytes);
        this.limits = new BigInteger[rawLimits.length];
        BigInteger previous = null;
        for (int i = 0; i < rawLimits.length; i++) {
            if (rawLimits[i] < 0 || rawLimits[i] > 0xFFFFFFFFL)
                throw new IllegalArgumentException("TieredInt limits must be uint32 values");
            limits[i] = BigInteger.valueOf(rawLimits[i]);
            if (previous != null && limits[i].compareTo(previous) <= 0)
                throw new IllegalArgumentException("TieredInt limits must be strictly increasing");
            previous = limits[i];
        }
        BigInteger headerMax = word.subtract(ONE);
        if (limits[0].compareTo(headerMax) >= 0)
            throw new IllegalArgumentException("TieredInt first limit leaves no extension header space");
        // Largest value reachable with a header and one base-width field; e.g. base 1 with limits
        // {250}: (255−250−1)·256 + 251 + 255 = 1530, sent as header 255 then field 255.
        BigInteger max = headerMax.subtract(limits[0]).subtract(ONE).multiply(word).add(limits[0]).add(ONE).add(headerMax);
        for (int i = 1; i < limits.length; i++) {
            // A later limit beyond what the narrower tiers already express would leave that tier
            // unreachable, so it is rejected.
            if (limits[i].compareTo(max) > 0)
                throw new IllegalArgumentException("TieredInt limit does not fit the previous wire size");
            BigInteger modulus = word.pow(1 << i);
            max = max.subtract(limits[i]).subtract(ONE).multiply(modulus).add(limits[i]).add(ONE).add(modulus.subtract(ONE));
        }
        this.maxEncodable = max;
    }

    @Override public void serialize(MetaContext ctx, Long value, DataOut out) {
        if (value == null || value < 0L) throw new IllegalArgumentException("TieredInt value must be non-negative");
        BigInteger current = BigInteger.valueOf(value);
        if (current.compareTo(maxEncodable) > 0)
            throw new IllegalArgumentException("TieredInt value exceeds configured range: " + value);
        BigInteger[] lows = new BigInteger[limits.length];
        int highest = -1;
        for (int i = limits.length - 1; i >= 0; i--) {
            // Once a tier applies, every lower tier applies too, because the reduced value still
            // exceeds that tier's smaller limit, so lows[0..highest] are all filled. For example,
            // with limits {250} the value 300 gives delta 49, field 49 and header 251.
            if (current.compareTo(limits[i]) > 0) {
                int lowBytes = baseBytes << i;
                BigInteger delta = current.subtract(limits[i]).subtract(ONE);
                BigInteger[] qr = delta.divideAndRemainder(ONE.shiftLeft(8 * lowBytes));
                lows[i] = qr[1];
                current = qr[0].add(limits[i]).add(ONE);
                highest = Math.max(highest, i);
            }
        }
        writeLittleEndian(out, current, baseBytes);
        for (int i = 0; i <= highest; i++) writeLittleEndian(out, lows[i], baseBytes << i);
    }

    @Override public Long deserialize(MetaContext ctx, DataIn in) {
        BigInteger value = readLittleEndian(in, baseBytes);
        if (value.compareTo(limits[0]) <= 0) return checkedLong(value);
        for (int i = 0; i < limits.length; i++) {
            int lowBytes = baseBytes << i;
            BigInteger low = readLittleEndian(in, lowBytes);
            BigInteger modulus = ONE.shiftLeft(8 * lowBytes);
            // Reversing the example in serialize: header 251 and field 49 give (251−250−1)·256 +
            // 251 + 49 = 300.
            value = value.subtract(limits[i]).subtract(ONE).multiply(modulus).add(limits[i]).add(ONE).add(low);
            if (i == limits.length - 1 || value.compareTo(limits[i + 1]) <= 0) {
                if (value.compareTo(maxEncodable) > 0)
                    throw new IllegalArgumentException("Malformed TieredInt encoding");
                return checkedLong(value);
            }
        }
        throw new IllegalArgumentException("Malformed TieredInt encoding");
    }

    private static long checkedLong(BigInteger value) {
        // maxEncodable is not capped at Long.MAX_VALUE, so a decoded value is checked before
        // narrowing.
        if (value.signum() < 0 || value.compareTo(LONG_MAX) > 0)
            throw new IllegalArgumentException("TieredInt value exceeds Java long range");
        return value.longValue();
    }

    private static BigInteger readLittleEndian(DataIn in, int bytes) {
        // The whole field must be available before any of its bytes is consumed.
        if (in.getSizeForRead() < bytes)
            throw new IllegalArgumentException("Truncated TieredInt encoding");
        BigInteger result = BigInteger.ZERO;
        for (int i = 0; i < bytes; i++)
            result = result.or(BigInteger.valueOf(in.readUByte()).shiftLeft(8 * i));
        return result;
    }

    private static void writeLittleEndian(DataOut out, BigInteger value, int bytes) {
        for (int i = 0; i < bytes; i++) out.writeByte(value.shiftRight(8 * i).byteValue() & 0xFF);
    }
}
