/*
 * Serializes a telemetry record to a compact binary form and reads it back: a 4-byte int, then a
 * byte array and three strings. The byte array and each string are preceded by a packed length,
 * written by SerializerPackNumber and read by DeserializerPackNumber. META_BODY holds the
 * field-by-field codec; META only delegates to it and turns any other failure into
 * SecurityConnectionDropException. Serialize and deserialize must keep the same field order,
 * because the wire form carries no field names. Decoded byte runs go through readBytes, which
 * fills its result in chunks of at most 4096 bytes.
 */
package io.aether.api.clientserverapi;

import io.aether.net.fastMeta.DeserializerPackNumber;
import io.aether.net.fastMeta.FastMetaHierarchyType;
import io.aether.net.fastMeta.FastMetaType;
import io.aether.net.fastMeta.MetaContext;
import io.aether.net.fastMeta.SecurityConnectionDropException;
import io.aether.net.fastMeta.SerializerPackNumber;
import io.aether.utils.AString;
import io.aether.utils.ToString;
import io.aether.utils.dataio.DataIn;
import io.aether.utils.dataio.DataOut;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Objects;

public class TelemetryCPP extends Telemetry implements ToString, FastMetaHierarchyType {
    /**
     * Upper bound for each chunk buffer in readBytes, and for the starting capacity of its output
     * stream.
     */
    private static final int READ_CHUNK_SIZE = 4096;

    /**
     * Builds the result chunk by chunk, so memory grows with the bytes actually read instead of
     * being reserved up front from a length that came off the wire. Example: len 10000 reads 4096,
     * then 4096, then 1808, and remaining ends at 0; len 0 skips the loop and returns an empty
     * array.
     */
    private static byte[] readBytes(DataIn in, int len) {
        // A decoded prefix can be negative; throwing here lets deserialize wrap it like any other
        // body error.
        if (len < 0) {
            throw new IllegalArgumentException("Negative array length: " + len);
        }
        var result = new ByteArrayOutputStream(Math.min(len, READ_CHUNK_SIZE));
        int remaining = len;
        while (remaining > 0) {
            var part = new byte[Math.min(remaining, READ_CHUNK_SIZE)];
            in.read(part);
            result.write(part, 0, part.length);
            remaining -= part.length;
        }
        return result.toByteArray();
    }
    @Override
    public int getAetherTypeId() {
        return 1;
    }

    public static final FastMetaType<TelemetryCPP> META_BODY = new FastMetaType<TelemetryCPP>() {

        @Override
        public void serialize(MetaContext context, TelemetryCPP obj, DataOut out) {
            // Wire order is utm_id, blob, lib_version, os, compiler, and deserialize reads in that
            // same order. Each string must be non-null here, since getBytes is called on it
            // directly.
            out.writeInt(obj.utm_id);
            var lendata0 = obj.blob.length;
            SerializerPackNumber.INSTANCE.put(out, lendata0);
            out.write(obj.blob);
            {
                // Text travels as UTF-8. The prefix counts bytes, not characters.
                var data0 = obj.lib_version.getBytes(StandardCharsets.UTF_8);
                var lenstr0 = data0.length;
                SerializerPackNumber.INSTANCE.put(out, lenstr0);
                out.write(data0);
            }
            {
                var data0 = obj.os.getBytes(StandardCharsets.UTF_8);
                var lenstr0 = data0.length;
                SerializerPackNumber.INSTANCE.put(out, lenstr0);
                out.write(data0);
            }
            {
                var data0 = obj.compiler.getBytes(StandardCharsets.UTF_8);
                var lenstr0 = data0.length;
                SerializerPackNumber.INSTANCE.put(out, lenstr0);
                out.write(data0);
            }
        }

        @Override
        public TelemetryCPP deserialize(MetaContext context, DataIn in) {
            // Any exception while decoding, including a negative length from readBytes, is
            // rethrown as SecurityConnectionDropException with a "Body error" prefix.
            try {
                var utmId = in.readInt();
                // intValue narrows the decoded number to an int before it is used as a length.
                var lendata_1 = DeserializerPackNumber.INSTANCE.put(in).intValue();
                var blob = readBytes(in, lendata_1);
                byte[] libVersionData = readBytes(in, DeserializerPackNumber.INSTANCE.put(in).intValue());
                var libVersion = new String(libVersionData, StandardCharsets.UTF_8);
                byte[] osData = readBytes(in, DeserializerPackNumber.INSTANCE.put(in).intValue());
                var os = new String(osData, StandardCharsets.UTF_8);
                byte[] compilerData = readBytes(in, DeserializerPackNumber.INSTANCE.put(in).intValue());
                var compiler = new String(compilerData, StandardCharsets.UTF_8);
                return new TelemetryCPP(utmId, blob, libVersion, os, compiler);
            } catch (Exception e) {
                throw new SecurityConnectionDropException(
                        "Body error: " + e.getMessage());
            }
        }
    };
    /**
     * Public codec: it writes exactly what META_BODY writes, with no extra header.
     */
    public static final FastMetaType<TelemetryCPP> META = new FastMetaType<TelemetryCPP>() {

        @Override
        public void serialize(MetaContext context, TelemetryCPP obj, DataOut out) {
            META_BODY.serialize(context, obj, out);
        }

        @Override
        public TelemetryCPP deserialize(MetaContext context, DataIn in) {
            try {
                return META_BODY.deserialize(context, in);
            } catch (SecurityConnectionDropException se) {
                throw se;
            } catch (Exception e) {
                throw new SecurityConnectionDropException(
                        "Hierarchy error: " + e.getMessage());
            }
        }
    };
    protected final int    utm_id;
    protected final byte[] blob;
    protected final String lib_version;
    protected final String os;
    protected final String compiler;

    /**
     * Only blob is null-checked; the three strings are stored as given, but serialize calls
     * getBytes on each, so a null string fails on the write side.
     */
    public TelemetryCPP(int utm_id, byte[] blob, String lib_version, String os, String compiler) {
        if (blob == null) {
            throw new NullPointerException("Field 'blob' cannot be null.");
        }
        this.utm_id = utm_id;
        this.blob = blob;
        this.lib_version = lib_version;
        this.os = os;
        this.compiler = compiler;
    }

    @Override
    public int getUtm_id() {
        return utm_id;
    }

    @Override
    public byte[] getBlob() {
        // Returns the stored array itself, so changes made through it alter this object and its
        // equals and hashCode.
        return blob;
    }

    /**
     * Linear scan over blob; returns false for an empty blob.
     */
    public boolean blobContains(byte el) {
        for (byte b : blob) {
            if (b == el) {
                return true;
            }
        }
        return false;
    }

    @Override
    public String getLib_version() {
        return lib_version;
    }

    @Override
    public String getOs() {
        return os;
    }

    @Override
    public String getCompiler() {
        return compiler;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || !(o instanceof TelemetryCPP)) {
            return false;
        }
        TelemetryCPP that = (TelemetryCPP) o;
        // blob is compared by content through Arrays.equals. The result also depends on
        // Telemetry's equals, which is checked first.
        return super.equals(o)
                && Objects.equals(utm_id, that.utm_id)
                && Arrays.equals(blob, that.blob)
                && Objects.equals(lib_version,
                that.lib_version)
                && Objects.equals(os, that.os)
                && Objects.equals(compiler, that.compiler);
    }

    @Override
    public int hashCode() {
        // Arrays.hashCode makes equal blob contents hash alike, which keeps hashing consistent
        // with equals.
        return Objects.hash(
                super.hashCode(), utm_id, Arrays.hashCode(blob), lib_version,
                os, compiler);
    }

    @Override
    public String toString() {
        return toString2();
    }

    @Override
    public AString toAString(AString sb) {
        sb.add("TelemetryCPP(");
        sb.add("utm_id");
        sb.add(":");
        sb.add(utm_id);
        sb.add(", ");
        sb.add("blob");
        sb.add(":");
        sb.add(blob);
        sb.add(", ");
        sb.add("lib_version");
        sb.add(":");
        sb.add(lib_version);
        sb.add(", ");
        sb.add("os");
        sb.add(":");
        sb.add(os);
        sb.add(", ");
        sb.add("compiler");
        sb.add(":");
        sb.add(compiler);
        sb.add(')');
        return sb;
    }
}
