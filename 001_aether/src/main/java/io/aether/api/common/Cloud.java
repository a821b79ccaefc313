/*
 * Wraps a non-null array of short values and serializes it as a packed element count followed by
 * each value written with writeShort. META_BODY does the reading and writing, META wraps its
 * errors, and dataContains gives a linear membership test. The array passed in is kept and
 * returned as the same reference. Later changes to it therefore show up in equals, hashCode and
 * the serialized form.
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

import it.unimi.dsi.fastutil.shorts.ShortArrayList;

import java.util.Arrays;
import java.util.Objects;

public class Cloud implements ToString, CloudUtil {
    // <editor-fold defaultstate="collapsed" desc="Standard methods: constructors, getters and toString">
    public static final FastMetaType<Cloud> META_BODY = new FastMetaType<Cloud>() {
        public void serialize(MetaContext context, Cloud obj, DataOut out) {
            // Example: data {5, -1, 7} writes the packed number 3 and then three shorts in array
            // order. An empty array writes only the count 0.
            SerializerPackNumber.INSTANCE.put(out, obj.data.length);
            for(short element : obj.data) out.writeShort(element);
        }

        public Cloud deserialize(MetaContext context, DataIn in) {
            try {
                // The count is decoded first, and a negative value is refused before any element
                // is read. The list then grows one short at a time, so a stream that ends early
                // fails on a read rather than after reserving the full advertised size.
                int arraySize = DeserializerPackNumber.INSTANCE.put(in).intValue();
                if(arraySize < 0) throw new IllegalArgumentException("Negative array size: " + arraySize);
                ShortArrayList dataList = new ShortArrayList();
                for(int i = 0; i < arraySize; i++) dataList.add(in.readShort());
                short[] data = dataList.toShortArray();

                return new Cloud(
                    data
                );
            } catch(Exception e) { throw  new SecurityConnectionDropException("Body error: " + e.getMessage()); }
        }
    };
    public static final FastMetaType<Cloud> META = new FastMetaType<Cloud>() {
        public void serialize(MetaContext context, Cloud obj, DataOut out) {
            META_BODY.serialize(context, obj, out);
        }
        public Cloud deserialize(MetaContext context, DataIn in) {
            try { return META_BODY.deserialize(context, in); }
            catch(SecurityConnectionDropException se) { throw  se; }
            catch(Exception e) { throw  new SecurityConnectionDropException("Hierarchy error: " + e.getMessage()); }
        }
    };

    protected final short[]     data;

    public Cloud(
        short[] data
    ) {
        if(data == null) throw new NullPointerException("Field 'data' cannot be null.");
        this.data     = data;
    }
    /**
    * This method returns required field
    */
    public short[] getData()     {
        return data;
    }

    public boolean dataContains(short el) {
        // Scans the whole array on every call, so each lookup takes time proportional
        // to the array length.
        for(short element : data) if(element == el) return true;
        // Reached only when no element matches, which includes every call on an empty array. A
        // match returns at once from inside the loop.
        return false;
    }

    @Override public boolean equals(Object o) {
        if(this == o) return true;
        if(o == null || (o instanceof Cloud) == false) return false;
        Cloud that = (Cloud) o;
        return true
            && Arrays.equals(data, that.data    );
    }

    /**
     * Arrays.hashCode gives content-based hashing that agrees with the Arrays.equals in equals.
     * Wrapping it in Objects.hash changes the number but keeps that agreement.
     */
    @Override public int hashCode() {
        return Objects.hash(
            Arrays.hashCode(data));
    }
    @Override public String toString() {
        return toString2();
    }

    @Override public AString toAString(AString sb) {
        sb.add("Cloud(");
        sb.add("data").add(':').add(data);
        sb.add(')');
        return sb;
    }

    // </editor-fold>
}
