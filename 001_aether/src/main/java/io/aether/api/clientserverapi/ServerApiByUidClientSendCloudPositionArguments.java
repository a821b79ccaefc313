/*
 * Carries a CloudConfig as a call argument and converts it to and from a binary stream. META_BODY
 * hands the whole encoding to CloudConfig.META, and META wraps META_BODY so that read failures
 * surface as a SecurityConnectionDropException. Unlike the timestamp argument classes, the
 * constructor refuses a null config, so every instance holds one.
 */
package io.aether.api.clientserverapi;

import io.aether.api.common.CloudConfig;
import io.aether.net.fastMeta.FastMetaType;
import io.aether.net.fastMeta.MetaContext;
import io.aether.net.fastMeta.SecurityConnectionDropException;
import io.aether.utils.AString;
import io.aether.utils.ToString;
import io.aether.utils.dataio.DataIn;
import io.aether.utils.dataio.DataOut;

import java.util.Objects;

public class ServerApiByUidClientSendCloudPositionArguments implements ToString {

    /**
     * The body is exactly what CloudConfig.META writes for the config, with no prefix, tag or
     * length added around it.
     */
    public static final FastMetaType<ServerApiByUidClientSendCloudPositionArguments> META_BODY = new FastMetaType<ServerApiByUidClientSendCloudPositionArguments>() {
        @Override
        public void serialize(MetaContext context, ServerApiByUidClientSendCloudPositionArguments obj, DataOut out) {
            CloudConfig.META.serialize(context, obj.config, out);
        }

        @Override
        public ServerApiByUidClientSendCloudPositionArguments deserialize(MetaContext context, DataIn in) {
            try {
                CloudConfig config = CloudConfig.META.deserialize(context, in);
                // If the nested read yields null, the constructor's check throws, and the catch
                // below reports that as a body error instead of returning a null field.
                return new ServerApiByUidClientSendCloudPositionArguments(config);
            } catch (Exception e) {
                // Any failure from the nested read or the constructor reaches the caller with
                // "Body error: " in front of the original message.
                throw new SecurityConnectionDropException("Body error: " + e.getMessage());
            }
        }
    };

    public static final FastMetaType<ServerApiByUidClientSendCloudPositionArguments> META = new FastMetaType<ServerApiByUidClientSendCloudPositionArguments>() {
        @Override
        public void serialize(MetaContext context, ServerApiByUidClientSendCloudPositionArguments obj, DataOut out) {
            // Nothing is added around the body, so META and META_BODY write the same bytes for the
            // same config.
            META_BODY.serialize(context, obj, out);
        }

        @Override
        public ServerApiByUidClientSendCloudPositionArguments deserialize(MetaContext context, DataIn in) {
            try {
                return META_BODY.deserialize(context, in);
            } catch (SecurityConnectionDropException se) {
                // Kept as is so the body's message is not wrapped again with the hierarchy prefix.
                throw se;
            } catch (Exception e) {
                throw new SecurityConnectionDropException("Hierarchy error: " + e.getMessage());
            }
        }
    };

    /**
     * Never null after construction, so serialize, equals and toAString can use it without a null
     * check.
     */
    protected final CloudConfig config;

    public ServerApiByUidClientSendCloudPositionArguments(
            CloudConfig config
    ) {
        // Fails at construction instead of later in serialize, where a null config would reach
        // CloudConfig.META.
        if (config == null) throw new NullPointerException("Field 'config' cannot be null.");
        this.config = config;
    }

    public CloudConfig getConfig() {
        return config;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || !(o instanceof ServerApiByUidClientSendCloudPositionArguments)) return false;
        ServerApiByUidClientSendCloudPositionArguments that = (ServerApiByUidClientSendCloudPositionArguments) o;
        // Equality and the hash both depend only on config, so they follow whatever CloudConfig
        // itself defines as equal.
        return Objects.equals(config, that.config);
    }

    @Override
    public int hashCode() {
        return Objects.hash(config);
    }

    @Override
    public String toString() {
        return toString2();
    }

    @Override
    public AString toAString(AString sb) {
        sb.add("ServerApiByUidClientSendCloudPositionArguments(");
        sb.add("config:"); sb.add(config); sb.add(')');
        return sb;
    }

}
