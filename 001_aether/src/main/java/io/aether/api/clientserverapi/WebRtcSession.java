/*
 * Holds an sdp byte array and an array of IceCandidate values, serialized as a packed length
 * followed by the sdp bytes, then a packed count followed by each candidate through
 * IceCandidate.META. Reading rejects negative lengths, reads sdp in chunks of at most 4096 bytes
 * and starts the candidate list at a capacity of at most 16, so a large declared length does not
 * allocate memory up front. Any read error becomes a SecurityConnectionDropException, and META
 * passes one through unchanged. Equality and hashing compare array contents rather than array
 * identity.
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

import it.unimi.dsi.fastutil.bytes.ByteOpenHashSet;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

public class WebRtcSession implements ToString {
    public static final FastMetaType<WebRtcSession> META_BODY = new FastMetaType<WebRtcSession>() {
        @Override
        public void serialize(MetaContext ctx, WebRtcSession obj, DataOut out) {
            // For a 300-byte sdp this writes the packed number 300 and then the 300 raw bytes.
            SerializerPackNumber.INSTANCE.put(out, obj.sdp.length);
            out.write(obj.sdp);
            SerializerPackNumber.INSTANCE.put(out, obj.candidates.length);
            for (IceCandidate candidate : obj.candidates) {
                IceCandidate.META.serialize(ctx, candidate, out);
            }
        }
        @Override
        public WebRtcSession deserialize(MetaContext ctx, DataIn in) {
            try {
                // intValue() narrows the packed number; a negative result is rejected by
                // readBytes.
                int sdpLength = DeserializerPackNumber.INSTANCE.put(in).intValue();
                byte[] sdp = readBytes(in, sdpLength);
                int candidatesLength = DeserializerPackNumber.INSTANCE.put(in).intValue();
                if (candidatesLength < 0) {
                    throw new IllegalArgumentException("Negative length: " + candidatesLength);
                }
                // A declared count of 1,000,000 starts with capacity 16 and grows only as
                // candidates are actually parsed, so truncated input fails before any large
                // allocation.
                List<IceCandidate> candidateList = new ArrayList<>(Math.min(candidatesLength, 16));
                for (int i = 0; i < candidatesLength; i++) {
                    candidateList.add(IceCandidate.META.deserialize(ctx, in));
                }
                IceCandidate[] candidates = candidateList.toArray(new IceCandidate[0]);
                return new WebRtcSession(sdp, candidates);
            } catch(Exception e) {
                throw new SecurityConnectionDropException("Body error: " + e.getMessage());
            }
        }
    };

    public static final FastMetaType<WebRtcSession> META = new FastMetaType<WebRtcSession>() {
        @Override
        public void serialize(MetaContext ctx, WebRtcSession obj, DataOut out) {
            META_BODY.serialize(ctx, obj, out);
        }
        @Override
        public WebRtcSession deserialize(MetaContext ctx, DataIn in) {
            try {
                return META_BODY.deserialize(ctx, in);
            } catch(SecurityConnectionDropException se) {
                throw se;
            } catch(Exception e) {
                throw new SecurityConnectionDropException("Hierarchy error: " + e.getMessage());
            }
        }
    };

    /**
     * Reads exactly length bytes in chunks; for length 10000 this reads 4096, 4096 and then 1808
     * bytes, appending each chunk to the buffer.
     */
    private static byte[] readBytes(DataIn in, int length) {
        if (length < 0) {
            throw new IllegalArgumentException("Negative length: " + length);
        }
        ByteArrayOutputStream buf = new ByteArrayOutputStream(Math.min(length, 4096));
        byte[] chunk = new byte[Math.min(length, 4096)];
        int remaining = length;
        while (remaining > 0) {
            int n = Math.min(remaining, chunk.length);
            // The last, shorter chunk gets an array of exactly n bytes, so the read is sized to
            // the bytes that remain.
            if (n != chunk.length) {
                chunk = new byte[n];
            }
            in.read(chunk);
            buf.write(chunk, 0, n);
            remaining -= n;
        }
        return buf.toByteArray();
    }

    protected final byte[] sdp;
    protected final IceCandidate[] candidates;

    /**
     * Both arrays are stored as given, so the getters return the same instances and changes made
     * through them alter this object's equality and hash.
     */
    public WebRtcSession(byte[] sdp, IceCandidate[] candidates) {
        if (sdp == null) throw new NullPointerException("Field 'sdp' cannot be null.");
        if (candidates == null) throw new NullPointerException("Field 'candidates' cannot be null.");
        this.sdp = sdp;
        this.candidates = candidates;
    }

    public byte[] getSdp() {
        return sdp;
    }

    public boolean sdpContains(byte el) {
        // Builds a fresh hash set from every sdp byte on each call, so the cost grows with the sdp
        // length.
        return new ByteOpenHashSet(sdp).contains(el);
    }

    public IceCandidate[] getCandidates() {
        return candidates;
    }

    public boolean candidatesContains(IceCandidate el) {
        // Matching uses IceCandidate.equals, so a candidate with equal content matches even if it
        // is a different instance.
        return Arrays.asList(candidates).contains(el);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || !(o instanceof WebRtcSession)) return false;

        WebRtcSession that = (WebRtcSession) o;
        return Arrays.equals(this.sdp, that.sdp) && Arrays.equals(this.candidates, that.candidates);
    }

    @Override
    public int hashCode() {
        // Hashes the contents of both arrays, consistent with the Arrays.equals checks in equals.
        return Objects.hash(Arrays.hashCode(sdp), Arrays.hashCode(candidates));
    }

    @Override
    public String toString() {
        return toString2();
    }

    @Override
    public AString toAString(AString sb) {
        sb.add("WebRtcSession(");
        sb.add("sdp:");
        sb.add(sdp);
        sb.add(", ");
        sb.add("candidates:");
        sb.add(candidates);
        sb.add(')');
        return sb;
    }

}
