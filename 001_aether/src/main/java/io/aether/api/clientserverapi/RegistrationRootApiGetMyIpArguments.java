/*
 * An argument object for getMyIp that carries no fields, with codecs that write and read zero
 * bytes. Deserializing therefore consumes nothing after the command id. All instances are equal
 * and share one hash code.
 */
package io.aether.api.clientserverapi;

import io.aether.net.fastMeta.FastMetaType;
import io.aether.net.fastMeta.MetaContext;
import io.aether.net.fastMeta.SecurityConnectionDropException;
import io.aether.utils.AString;
import io.aether.utils.ToString;
import io.aether.utils.dataio.DataIn;
import io.aether.utils.dataio.DataOut;

public class RegistrationRootApiGetMyIpArguments implements ToString {

    public static final FastMetaType<RegistrationRootApiGetMyIpArguments> META_BODY = new FastMetaType<RegistrationRootApiGetMyIpArguments>() {
        @Override
        public void serialize(MetaContext context, RegistrationRootApiGetMyIpArguments obj, DataOut out) {
        }

        @Override
        public RegistrationRootApiGetMyIpArguments deserialize(MetaContext context, DataIn in) {
            try {
                // No input is touched, so the remaining bytes stay available for the next command.
                return new RegistrationRootApiGetMyIpArguments();
            } catch (Exception e) {
                throw new SecurityConnectionDropException("Body error: " + e.getMessage());
            }
        }
    };

    public static final FastMetaType<RegistrationRootApiGetMyIpArguments> META = new FastMetaType<RegistrationRootApiGetMyIpArguments>() {
        @Override
        public void serialize(MetaContext context, RegistrationRootApiGetMyIpArguments obj, DataOut out) {
            META_BODY.serialize(context, obj, out);
        }

        @Override
        public RegistrationRootApiGetMyIpArguments deserialize(MetaContext context, DataIn in) {
            try {
                return META_BODY.deserialize(context, in);
            } catch (SecurityConnectionDropException se) {
                throw se;
            } catch (Exception e) {
                throw new SecurityConnectionDropException("Hierarchy error: " + e.getMessage());
            }
        }
    };

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || !(o instanceof RegistrationRootApiGetMyIpArguments)) {
            return false;
        }
        RegistrationRootApiGetMyIpArguments that = (RegistrationRootApiGetMyIpArguments) o;
        // With no fields to compare, any two instances of this type are equal.
        return true;
    }

    @Override
    public int hashCode() {
        // A constant 0 keeps hashCode consistent with equals, because every instance is equal.
        return 0;
    }

    @Override
    public String toString() {
        return this.toString2();
    }

    @Override
    public AString toAString(AString sb) {
        // Always renders as RegistrationRootApiGetMyIpArguments().
        sb.add("RegistrationRootApiGetMyIpArguments(");

        sb.add(')');
        return sb;
    }

}
