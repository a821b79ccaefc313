/*
 * Holds an array of Message values as one argument record and converts it to and from the fastMeta
 * wire form. META_BODY writes a packed count and then each Message in array order. On reading, it
 * decodes the count, refuses a negative one, reads that many messages and builds the record. META
 * delegates to META_BODY and turns other failures into SecurityConnectionDropException. Equality
 * and hashing are content-based over the array, which is held by reference.
 */
package io.aether.api.clientserverapi;

import io.aether.utils.AString;
import io.aether.utils.ToString;
import io.aether.utils.dataio.DataIn;
import io.aether.utils.dataio.DataOut;

public class ClientApiSafeSendMessagesArguments implements ToString {
  public static final io.aether.net.fastMeta.FastMetaType<ClientApiSafeSendMessagesArguments> META_BODY = new io.aether.net.fastMeta.FastMetaType<ClientApiSafeSendMessagesArguments>() {
    @Override
    public void serialize(io.aether.net.fastMeta.MetaContext context, ClientApiSafeSendMessagesArguments obj, DataOut out) {
      // Writes the element count ahead of the elements. Two messages produce the packed number 2
      // followed by two Message encodings, which is the layout the reader expects.
      io.aether.net.fastMeta.SerializerPackNumber.INSTANCE.put(out, obj.msg.length);
      for (io.aether.api.clientserverapi.Message msg : obj.msg)
        io.aether.api.clientserverapi.Message.META.serialize(context, msg, out);
    }

    @Override
    public ClientApiSafeSendMessagesArguments deserialize(io.aether.net.fastMeta.MetaContext context, DataIn in) {
      try {
        int msg_arraySize = io.aether.net.fastMeta.DeserializerPackNumber.INSTANCE.put(in).intValue();
        // A negative count is turned into an exception here and reported through the catch below
        // as a connection-drop exception.
        if (msg_arraySize < 0)
          throw new IllegalArgumentException("Negative array size: " + msg_arraySize);
        // Messages are appended as they are decoded, so storage grows only as data actually
        // arrives instead of being sized from the count up front.
        java.util.List<io.aether.api.clientserverapi.Message> msg_list = new java.util.ArrayList<>();
        for (int msg_i = 0; msg_i < msg_arraySize; msg_i++)
          msg_list.add(io.aether.api.clientserverapi.Message.META.deserialize(context, in));
        io.aether.api.clientserverapi.Message[] msg = msg_list.toArray(new io.aether.api.clientserverapi.Message[0]);
        return new ClientApiSafeSendMessagesArguments(msg);
      } catch (Exception e) {
        throw new io.aether.net.fastMeta.SecurityConnectionDropException("Body error: " + e.getMessage());
      }
    }
  };
  public static final io.aether.net.fastMeta.FastMetaType<ClientApiSafeSendMessagesArguments> META = new io.aether.net.fastMeta.FastMetaType<ClientApiSafeSendMessagesArguments>() {
    @Override
    public void serialize(io.aether.net.fastMeta.MetaContext context, ClientApiSafeSendMessagesArguments obj, DataOut out) {
      ClientApiSafeSendMessagesArguments.META_BODY.serialize(context, obj, out);
    }

    @Override
    public ClientApiSafeSendMessagesArguments deserialize(io.aether.net.fastMeta.MetaContext context, DataIn in) {
      try {
        return ClientApiSafeSendMessagesArguments.META_BODY.deserialize(context, in);
      } catch (io.aether.net.fastMeta.SecurityConnectionDropException se) {
        throw se;
      } catch (Exception e) {
        throw new io.aether.net.fastMeta.SecurityConnectionDropException("Hierarchy error: " + e.getMessage());
      }
    }
  };


  protected final io.aether.api.clientserverapi.Message[] msg;

  public ClientApiSafeSendMessagesArguments(io.aether.api.clientserverapi.Message[] msg) {
    if (msg == null)
      throw new NullPointerException("Field 'msg' cannot be null.");
    // The array is kept without copying, so edits made through the caller's reference or through
    // getMsg change this record.
    this.msg = msg;
  }


  public io.aether.api.clientserverapi.Message[] getMsg() {
    return msg;
  }

  public boolean msgContains(io.aether.api.clientserverapi.Message el) {
    // Uses Message.equals element by element; a null argument matches a null entry.
    return java.util.Arrays.asList(msg).contains(el);
  }


  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || !(o instanceof ClientApiSafeSendMessagesArguments)) return false;
    ClientApiSafeSendMessagesArguments that = (ClientApiSafeSendMessagesArguments) o;
    return java.util.Arrays.equals(this.msg, that.msg);
  }


  @Override
  public int hashCode() {
    // Objects.hash adds one wrapping step, giving 31 + Arrays.hashCode(msg). An empty array gives
    // 32, and this matches Arrays.equals in equals.
    return java.util.Objects.hash(java.util.Arrays.hashCode(msg));
  }

  @Override
  public String toString() {
    return toString2();
  }

  @Override
  public AString toAString(AString sb) {
    sb.add("ClientApiSafeSendMessagesArguments(");
    sb.add("msg:").add(msg);
    return sb.add(')');
  }
}
