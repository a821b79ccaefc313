/*
 * Holds the single argument of the enter-registration call, a ClientApiRegSafeStream, and converts
 * it to and from bytes. Callers use META, which hands both directions to META_BODY, and META_BODY
 * writes or reads only the stream through ClientApiRegSafeStream.META. Read failures in either
 * layer come out as SecurityConnectionDropException, while writes are not wrapped. The constructor
 * rejects null, so any instance, including a deserialized one, holds a stream.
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

public class ClientApiUnsafeEnterRegistrationArguments implements ToString {
    public static final FastMetaType<ClientApiUnsafeEnterRegistrationArguments> META_BODY = new FastMetaType<ClientApiUnsafeEnterRegistrationArguments>() {
       @Override
       public void serialize(MetaContext context, ClientApiUnsafeEnterRegistrationArguments obj, DataOut out) {
          // There is no try block here, so a null obj or a failing stream codec throws straight to
          // the caller.
          ClientApiRegSafeStream.META.serialize(context, obj.stream, out);
       }

       @Override
       public ClientApiUnsafeEnterRegistrationArguments deserialize(MetaContext context, DataIn in) {
          try {
             final ClientApiRegSafeStream stream = ClientApiRegSafeStream.META.deserialize(context, in);
             return new ClientApiUnsafeEnterRegistrationArguments(stream);
          } catch (Exception e) {
             // Any read failure, including the constructor's null check, becomes a
             // SecurityConnectionDropException; a cause with no message gives the text "Body
             // error: null".
             throw new SecurityConnectionDropException("Body error: " + e.getMessage());
          }
       }
    };
    public static final FastMetaType<ClientApiUnsafeEnterRegistrationArguments> META = new FastMetaType<ClientApiUnsafeEnterRegistrationArguments>() {
       @Override
       public void serialize(MetaContext context, ClientApiUnsafeEnterRegistrationArguments obj, DataOut out) {
          ClientApiUnsafeEnterRegistrationArguments.META_BODY.serialize(context, obj, out);
       }

       @Override
       public ClientApiUnsafeEnterRegistrationArguments deserialize(MetaContext context, DataIn in) {
          try {
             return ClientApiUnsafeEnterRegistrationArguments.META_BODY.deserialize(context, in);
          } catch (SecurityConnectionDropException se) {
             throw se;
          } catch (Exception e) {
             throw new SecurityConnectionDropException("Hierarchy error: " + e.getMessage());
          }
       }
    };

    protected final ClientApiRegSafeStream stream;

    public ClientApiUnsafeEnterRegistrationArguments(ClientApiRegSafeStream stream) {
        // Checked in the constructor rather than in the codec, so a null stream from
        // deserialization also ends as a body error.
        if (stream == null) throw new NullPointerException("Field 'stream' cannot be null.");

        this.stream = stream;
    }

    public ClientApiRegSafeStream getStream() {
        return stream;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Uses instanceof instead of comparing classes, so a subclass instance with an equal
        // stream counts as equal.
        if (o == null || !(o instanceof ClientApiUnsafeEnterRegistrationArguments)) return false;
        ClientApiUnsafeEnterRegistrationArguments that = (ClientApiUnsafeEnterRegistrationArguments) o;
        return Objects.equals(stream, that.stream);
    }

    @Override
    public int hashCode() {
        // Gives 31 + stream.hashCode(), which stays consistent with equals because both depend
        // only on stream.
        return Objects.hash(stream);
    }

    @Override
    public String toString() {
        return toString2();
    }

    @Override
    public AString toAString(AString sb) {
        sb.add("ClientApiUnsafeEnterRegistrationArguments(");
        
        // Renders as ClientApiUnsafeEnterRegistrationArguments(stream:...), with the stream text
        // produced by AString.add.
        sb.add("stream:").add(stream);

        sb.add(')');
        return sb;
    }
   
}
