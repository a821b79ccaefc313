/*
 * Holds one IpInfo as the argument of the send-my-IP-info call and converts it to and from bytes.
 * Serialization goes META to META_BODY to IpInfo.META, so the encoded form is just the IpInfo
 * encoding. On reading, errors from IpInfo.META or from the constructor's null check become
 * SecurityConnectionDropException, and META wraps only other exception types under a "Hierarchy
 * error" prefix.
 */
package io.aether.api.clientserverapi;

import io.aether.api.common.IpInfo;
import io.aether.net.fastMeta.FastMetaType;
import io.aether.net.fastMeta.MetaContext;
import io.aether.net.fastMeta.SecurityConnectionDropException;
import io.aether.utils.AString;
import io.aether.utils.ToString;
import io.aether.utils.dataio.DataIn;
import io.aether.utils.dataio.DataOut;

import java.util.Objects;

public class ClientApiUnsafeSendMyIpInfoArguments implements ToString {
    public static final FastMetaType<ClientApiUnsafeSendMyIpInfoArguments> META_BODY = new FastMetaType<ClientApiUnsafeSendMyIpInfoArguments>() {
       @Override
       public void serialize(MetaContext context, ClientApiUnsafeSendMyIpInfoArguments obj, DataOut out) {
          // Not wrapped in try, so serialization errors and a null obj reach the caller unchanged.
          IpInfo.META.serialize(context, obj.info, out);
       }

       @Override
       public ClientApiUnsafeSendMyIpInfoArguments deserialize(MetaContext context, DataIn in) {
          try {
             final IpInfo info = IpInfo.META.deserialize(context, in);
             return new ClientApiUnsafeSendMyIpInfoArguments(info);
          } catch (Exception e) {
             // Every exception thrown while reading or constructing is reported with a "Body
             // error: " prefix plus the cause's message.
             throw new SecurityConnectionDropException("Body error: " + e.getMessage());
          }
       }
    };
    public static final FastMetaType<ClientApiUnsafeSendMyIpInfoArguments> META = new FastMetaType<ClientApiUnsafeSendMyIpInfoArguments>() {
       @Override
       public void serialize(MetaContext context, ClientApiUnsafeSendMyIpInfoArguments obj, DataOut out) {
          ClientApiUnsafeSendMyIpInfoArguments.META_BODY.serialize(context, obj, out);
       }

       @Override
       public ClientApiUnsafeSendMyIpInfoArguments deserialize(MetaContext context, DataIn in) {
          try {
             return ClientApiUnsafeSendMyIpInfoArguments.META_BODY.deserialize(context, in);
          } catch (SecurityConnectionDropException se) {
             // Rethrown without change so the original body message is preserved.
             throw se;
          } catch (Exception e) {
             // Any other exception type escaping META_BODY is converted here, with its message
             // after "Hierarchy error: ".
             throw new SecurityConnectionDropException("Hierarchy error: " + e.getMessage());
          }
       }
    };

    /**
     * Final and non-null, so the getter never returns null.
     */
    protected final IpInfo info;

    public ClientApiUnsafeSendMyIpInfoArguments(IpInfo info) {
        // A NullPointerException with the field name; reaching it from deserialization produces a
        // body error.
        if (info == null) throw new NullPointerException("Field 'info' cannot be null.");

        this.info = info;
    }

    public IpInfo getInfo() {
        return info;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Because of instanceof, a subclass instance with an equal IpInfo is treated as equal.
        if (o == null || !(o instanceof ClientApiUnsafeSendMyIpInfoArguments)) return false;
        ClientApiUnsafeSendMyIpInfoArguments that = (ClientApiUnsafeSendMyIpInfoArguments) o;
        return Objects.equals(info, that.info);
    }

    @Override
    public int hashCode() {
        // Gives 31 + info.hashCode(), matching equals, which also compares only info.
        return Objects.hash(info);
    }

    @Override
    public String toString() {
        return toString2();
    }

    @Override
    public AString toAString(AString sb) {
        sb.add("ClientApiUnsafeSendMyIpInfoArguments(");
        
        // Output has the form ClientApiUnsafeSendMyIpInfoArguments(info:...).
        sb.add("info:").add(info);

        sb.add(')');
        return sb;
    }
   
}
