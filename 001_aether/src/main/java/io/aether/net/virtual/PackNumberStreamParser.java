package io.aether.net.virtual;

public class PackNumberStreamParser {

    private static final int u8  = 251;
    private static final int u16 = 1515;
    private static final long u32 = 1049835L;

    private int state;
    private long val;
    private int bytesRead;
    private long prefix;

    public void reset() {
        state = 0;
        val = 0L;
        bytesRead = 0;
        prefix = 0L;
    }

    /**
     * Feed one byte from the stream.
     * @return true if a complete payload size has been parsed.
     */
    public boolean nextByte(int b) {
        b &= 0xFF;  // wrap to unsigned

        switch (state) {

            case 0:
                val = b;
                if (val < u8) return true;
                state = 1;
                return false;

            case 1:
                // ((val - u8) << 8) + u8 + b
                val = ((val - u8) << 8) + u8 + b;
                if (val < u16) return true;
                // two more little-endian bytes follow
                state = 2;
                bytesRead = 0;
                prefix = val;
                val = 0L;
                return false;

            case 2:
                // collect two little-endian bytes
                val |= ((long) b) << (8 * bytesRead);
                bytesRead++;
                if (bytesRead == 2) {
                    long f = val & 0xFFFFL;
                    val = ((prefix - u16) << 16) + u16 + f;
                    if (val < u32) return true;
                    // four more little-endian bytes follow
                    state = 3;
                    bytesRead = 0;
                    prefix = val;
                    val = 0L;
                }
                return false;

            case 3:
                // collect four little-endian bytes
                val |= ((long) b) << (8 * bytesRead);
                bytesRead++;
                if (bytesRead == 4) {
                    long f = val & 0xFFFFFFFFL;
                    val = ((prefix - u32) << 32) + u32 + f;
                    return true;
                }
                return false;

            default:
                throw new IllegalStateException("Unknown state: " + state);
        }
    }

    /**
     * @return the decoded payload size (valid only after {@link #nextByte} returns true).
     */
    public long getPayloadSize() {
        return val;
    }

}
