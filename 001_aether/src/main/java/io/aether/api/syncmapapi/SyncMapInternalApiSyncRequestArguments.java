/*
 * Carries the single SyncRequest argument of a sync-request call and gives it a wire format.
 * Serialization adds no bytes of its own: META hands off to META_BODY, which writes through
 * SyncRequest.META, so the encoded form is exactly that of the request. On reading, META_BODY
 * turns any failure into a SecurityConnectionDropException tagged "Body error". META passes that
 * exception through untouched and tags any other exception "Hierarchy error".
 */
package io.aether.api.syncmapapi;

import io.aether.net.fastMeta.FastMetaType;
import io.aether.net.fastMeta.MetaContext;
import io.aether.net.fastMeta.SecurityConnectionDropException;
import io.aether.utils.AString;
import io.aether.utils.ToString;
import io.aether.utils.dataio.DataIn;
import io.aether.utils.dataio.DataOut;

import java.util.Objects;

public class SyncMapInternalApiSyncRequestArguments implements ToString {
    public static final FastMetaType<SyncMapInternalApiSyncRequestArguments> META_BODY
            = new FastMetaType<SyncMapInternalApiSyncRequestArguments>() {
        @Override
        public void serialize(MetaContext serializeContext, SyncMapInternalApiSyncRequestArguments obj, DataOut out) {
            SyncRequest.META.serialize(serializeContext, obj.data, out);
        }
        @Override
        public SyncMapInternalApiSyncRequestArguments deserialize(MetaContext serializeContext, DataIn in) {
            // Every exception from the nested read is caught and rewrapped, including a drop
            // exception SyncRequest already threw, so such a message carries the "Body error: "
            // prefix twice.
            try {
                SyncRequest data = SyncRequest.META.deserialize(serializeContext, in);
                return new SyncMapInternalApiSyncRequestArguments(data);
            } catch (Exception e) {throw new SecurityConnectionDropException("Body error: " + e.getMessage());}
        }
    };
    public static final FastMetaType<SyncMapInternalApiSyncRequestArguments> META =
            new FastMetaType<SyncMapInternalApiSyncRequestArguments>() {
        @Override
        public void serialize(MetaContext serializeContext, SyncMapInternalApiSyncRequestArguments obj, DataOut out) {
            META_BODY.serialize(serializeContext, obj, out);
        }
        @Override
        public SyncMapInternalApiSyncRequestArguments deserialize(MetaContext serializeContext, DataIn in) {
            // The drop exception is rethrown as is, so a body failure keeps its message and only
            // other exception types get the hierarchy prefix.
            try {
                return META_BODY.deserialize(serializeContext, in);
            } catch (SecurityConnectionDropException se) {
                throw se;
            } catch (Exception e) {throw new SecurityConnectionDropException("Hierarchy error: " + e.getMessage());}
        }
    };
    
    protected final SyncRequest data;
    
    public SyncMapInternalApiSyncRequestArguments(SyncRequest data) {
        // Null is rejected here, so serialize can dereference data without a check;
        // deserialization never passes null because SyncRequest.META_BODY either returns a new
        // object or throws.
        if (data == null) { throw new NullPointerException("Field 'data' cannot be null."); }
        this.data = data;
    }
    
    public SyncRequest getData() { return data; }
    
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || !(o instanceof SyncMapInternalApiSyncRequestArguments)) return false;
        SyncMapInternalApiSyncRequestArguments that = (SyncMapInternalApiSyncRequestArguments) o;
        // Equality and the hash both follow the wrapped request, whose own equals compares its
        // arrays by content.
        return Objects.equals(this.data, that.data);
    }
    
    @Override
    public int hashCode() { return Objects.hash(data); }
    
    @Override
    public String toString() { return toString2(); }
    @Override
    public AString toAString(AString sb) {
        sb.add("SyncMapInternalApiSyncRequestArguments(");
        sb.add("data:"); sb.add(data);
        sb.add(')');
        return sb;
    }
}
