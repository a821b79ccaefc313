/*
 * Wraps one Telemetry value as the argument of an authorized telemetry send and converts it to and
 * from the fastMeta wire format. META_BODY encodes it as nothing more than Telemetry.META's
 * encoding. META calls META_BODY and converts any exception that is not already a
 * SecurityConnectionDropException into one with "Hierarchy error" text. The constructor rejects
 * null, so a decoded instance always holds a Telemetry.
 */
package io.aether.api.clientserverapi;

import io.aether.net.fastMeta.FastMetaType;
import io.aether.net.fastMeta.MetaContext;
import io.aether.net.fastMeta.SecurityConnectionDropException;
import io.aether.utils.AString;
import io.aether.utils.ToString;
import io.aether.utils.dataio.DataIn;
import io.aether.utils.dataio.DataOut;

import java.util.Objects;

public class AuthorizedApiSendTelemetryArguments implements ToString {
    public static final FastMetaType<AuthorizedApiSendTelemetryArguments> META_BODY = new FastMetaType<AuthorizedApiSendTelemetryArguments>() {
        @Override
        public void serialize(MetaContext serializeContext, AuthorizedApiSendTelemetryArguments obj, DataOut out) {
            Telemetry.META.serialize(serializeContext, obj.telemetry, out);
        }

        @Override
        public AuthorizedApiSendTelemetryArguments deserialize(MetaContext serializeContext, DataIn in) {
            // Any exception here, from Telemetry.META or from the constructor's null check,
            // becomes a connection-drop exception prefixed "Body error: " followed by the original
            // message.
            try {
                Telemetry telemetry = Telemetry.META.deserialize(serializeContext, in);
                return new AuthorizedApiSendTelemetryArguments(telemetry);
            } catch (Exception e) {
                throw new SecurityConnectionDropException("Body error: " + e.getMessage());
            }
        }
    };
    /**
     * Public entry codec; serialization adds nothing to the body, so META and META_BODY produce
     * identical bytes.
     */
    public static final FastMetaType<AuthorizedApiSendTelemetryArguments> META = new FastMetaType<AuthorizedApiSendTelemetryArguments>() {
        @Override
        public void serialize(MetaContext serializeContext, AuthorizedApiSendTelemetryArguments obj, DataOut out) {
            META_BODY.serialize(serializeContext, obj, out);
        }

        @Override
        public AuthorizedApiSendTelemetryArguments deserialize(MetaContext serializeContext, DataIn in) {
            try {
                return META_BODY.deserialize(serializeContext, in);
            } catch (SecurityConnectionDropException se) {
                throw se;
            } catch (Exception e) {
                throw new SecurityConnectionDropException("Hierarchy error: " + e.getMessage());
            }
        }
    };
    protected final Telemetry telemetry;

    public AuthorizedApiSendTelemetryArguments(Telemetry telemetry) {
        if (telemetry == null) {
            throw new NullPointerException("Field 'telemetry' cannot be null.");
        }
        this.telemetry = telemetry;
    }

    public Telemetry getTelemetry() {
        return this.telemetry;
    }

    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || !(o instanceof AuthorizedApiSendTelemetryArguments)) {
            return false;
        }
        AuthorizedApiSendTelemetryArguments that = (AuthorizedApiSendTelemetryArguments) o;
        // Equality and the hash both depend only on the telemetry value, so two wrappers of equal
        // Telemetry objects are interchangeable as map keys.
        return Objects.equals(this.telemetry, that.telemetry);
    }

    @Override
    public int hashCode() {
        return Objects.hash(this.telemetry);
    }

    @Override
    public String toString() {
        return toString2();
    }

    @Override
    public AString toAString(AString sb) {
        sb.add("AuthorizedApiSendTelemetryArguments(");
        sb.add("telemetry:");
        sb.add(this.telemetry);
        sb.add(')');
        return sb;
    }
}
