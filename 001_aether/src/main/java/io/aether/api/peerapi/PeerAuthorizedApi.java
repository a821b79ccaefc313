/*
 * Implements both ends of a six-command peer protocol carried over a byte stream. On the receiving
 * side, META.makeLocal reads a command byte and decodes that command's fields. It wraps them in an
 * arguments object and calls the local implementation between before and after hooks on the
 * MetaContext, looping until the input is used up or the context switches to another API. On the
 * sending side, makeRemote returns a proxy whose methods write the same command byte and fields
 * into a buffer and hand it to the context as a lazy packet. The default overloads at the end let
 * an implementation receive either the arguments object or the plain parameters.
 */
package io.aether.api.peerapi;

import io.aether.net.fastMeta.DeserializerPackNumber;
import io.aether.net.fastMeta.FastMeta;
import io.aether.net.fastMeta.FastMetaApi;
import io.aether.net.fastMeta.LazyPacket;
import io.aether.net.fastMeta.MetaContext;
import io.aether.net.fastMeta.SecurityConnectionDropException;
import io.aether.net.fastMeta.SerializerPackNumber;
import io.aether.utils.dataio.DataIn;
import io.aether.utils.dataio.DataInOut;
import io.aether.utils.dataio.DataOut;

import java.util.UUID;

public interface PeerAuthorizedApi {
  /**
   * One codec serves both directions, so the command IDs in makeLocal, makeRemote and
   * isValidCommand must stay in step: a byte written by a proxy method is dispatched by the
   * matching case on the other side.
   */
  FastMetaApi<PeerAuthorizedApi, PeerAuthorizedApiRemote> META = new FastMetaApi<PeerAuthorizedApi, PeerAuthorizedApiRemote>() {

    @Override
    public void makeLocal(MetaContext context, DataIn in) {
      // The context's local API is cast without a check, so the context must have been set up with
      // a PeerAuthorizedApi implementation.
      PeerAuthorizedApi localApi = (PeerAuthorizedApi) context.getLocalApi();
      // One input may carry several commands back to back; each pass of the loop consumes exactly
      // one command byte and that command's fields.
      while (in.isReadable()) {
        byte commandId = in.readByte();
        switch (commandId) {
          case 0x3: {
            // Byte arrays travel as a packed length followed by the raw bytes, matching the
            // SerializerPackNumber write in the proxy's sendMessage.
            int arraySize = DeserializerPackNumber.INSTANCE.put(in).intValue();
            // Rejects a negative length, or one larger than the bytes still readable, before
            // allocating: a claimed length of 1,000,000 with 20 bytes left drops the connection
            // instead of allocating a megabyte.
            if (arraySize < 0 || arraySize > in.getSizeForRead()) {
              throw new SecurityConnectionDropException("Invalid array size: " + arraySize);
            }
            byte[] data = new byte[arraySize];
            in.read(data);
            PeerAuthorizedApiSendMessageArguments arguments = new PeerAuthorizedApiSendMessageArguments(data);
            String[] argsNames = new String[]{
                "data",
            };
            Object[] argsValues = new Object[]{
                data,
            };
            // Hooks receive parameter names and values in declaration order; the after hook gets
            // null as the result because every command returns void.
            context.invokeLocalMethodBefore("sendMessage", argsNames, argsValues);
            localApi.sendMessage(arguments);
            context.invokeLocalMethodAfter("sendMessage", null, argsNames, argsValues);
          }
          break;
          case 0x4: {
            // Field order must mirror toServer on the sending side: UUID first, then the short
            // backId, then the length-prefixed bytes.
            UUID forUid = FastMeta.META_UUID.deserialize(context, in);
            short backId = in.readShort();
            int arraySize = DeserializerPackNumber.INSTANCE.put(in).intValue();
            if (arraySize < 0 || arraySize > in.getSizeForRead()) {
              throw new SecurityConnectionDropException("Invalid array size: " + arraySize);
            }
            byte[] data = new byte[arraySize];
            in.read(data);
            PeerAuthorizedApiToServerArguments arguments = new PeerAuthorizedApiToServerArguments(forUid, backId, data);
            String[] argsNames = new String[]{
                "forUid",
                "backId",
                "data",
            };
            Object[] argsValues = new Object[]{
                forUid,
                backId,
                data,
            };
            context.invokeLocalMethodBefore("toServer", argsNames, argsValues);
            localApi.toServer(arguments);
            context.invokeLocalMethodAfter("toServer", null, argsNames, argsValues);
          }
          break;
          case 0x5: {
            short backId = in.readShort();
            int arraySize = DeserializerPackNumber.INSTANCE.put(in).intValue();
            if (arraySize < 0 || arraySize > in.getSizeForRead()) {
              throw new SecurityConnectionDropException("Invalid array size: " + arraySize);
            }
            byte[] data = new byte[arraySize];
            in.read(data);
            PeerAuthorizedApiFromServerArguments arguments = new PeerAuthorizedApiFromServerArguments(backId, data);
            String[] argsNames = new String[]{
                "backId",
                "data",
            };
            Object[] argsValues = new Object[]{
                backId,
                data,
            };
            context.invokeLocalMethodBefore("fromServer", argsNames, argsValues);
            localApi.fromServer(arguments);
            context.invokeLocalMethodAfter("fromServer", null, argsNames, argsValues);
          }
          break;
          case 0x6: {
            // This command has no length field: exactly two longs, 16 bytes in all, follow the
            // command byte.
            long startsInMs = in.readLong();
            long durationMs = in.readLong();
            PeerAuthorizedApiSetReceiveWindowArguments arguments = new PeerAuthorizedApiSetReceiveWindowArguments(startsInMs, durationMs);
            String[] argsNames = new String[]{
                "startsInMs",
                "durationMs",
            };
            Object[] argsValues = new Object[]{
                startsInMs,
                durationMs,
            };
            context.invokeLocalMethodBefore("setReceiveWindow", argsNames, argsValues);
            localApi.setReceiveWindow(arguments);
            context.invokeLocalMethodAfter("setReceiveWindow", null, argsNames, argsValues);
          }
          break;
          case 0x7: {
            // Commands 0x7 and 0x8 carry no fields, so the command byte alone is the whole
            // message.
            PeerAuthorizedApiSentUidArguments arguments = new PeerAuthorizedApiSentUidArguments();
            String[] argsNames = new String[]{
            };
            Object[] argsValues = new Object[]{
            };
            context.invokeLocalMethodBefore("sentUid", argsNames, argsValues);
            localApi.sentUid(arguments);
            context.invokeLocalMethodAfter("sentUid", null, argsNames, argsValues);
          }
          break;
          case 0x8: {
            PeerAuthorizedApiRequestUidArguments arguments = new PeerAuthorizedApiRequestUidArguments();
            String[] argsNames = new String[]{
            };
            Object[] argsValues = new Object[]{
            };
            context.invokeLocalMethodBefore("requestUid", argsNames, argsValues);
            localApi.requestUid(arguments);
            context.invokeLocalMethodAfter("requestUid", null, argsNames, argsValues);
          }
          break;
          // Any byte outside 0x3 to 0x8 drops the connection, and bytes after it in the same input
          // are not read.
          default:
            throw new SecurityConnectionDropException("Unknown command ID: " + commandId);
        }
        {
          // Checked after each command, so that when a command triggers an API switch, the rest of
          // the input is decoded by the new API instead of this one.
          FastMetaApi<?, ?> switchedMeta = context.applyLocalApiSwitch();
          if (switchedMeta != null) {
            // If the switching command was the last one in the input, nothing is handed on, but
            // the method still returns here.
            if (in.isReadable()) {
              switchedMeta.makeLocal(context, in);
            }
            return;
          }
        }
      }
    }

    @Override
    public PeerAuthorizedApiRemote makeRemote(MetaContext context) {
      // Each proxy method builds its own buffer, so calls share nothing beyond the context.
      return new PeerAuthorizedApiRemote() {
        @Override
        public MetaContext getFastMetaContext() {
          return context;
        }

        @Override
        public void sendMessage(byte[] data) {
          // Wire layout: command byte 0x3, then the packed array length, then the array bytes.
          DataInOut dataOut = new DataInOut();
          dataOut.writeByte((byte) 0x3);
          {
            String[] argsNames = new String[]{
                "data",
            };
            Object[] argsValues = new Object[]{
                data,
            };
            // The remote after hook runs before the arguments are written and sent, with null as
            // the result.
            context.invokeRemoteMethodAfter("sendMessage", null, argsNames, argsValues);
          }
          // A null data array fails here with a NullPointerException, before anything is sent.
          SerializerPackNumber.INSTANCE.put(dataOut, data.length);
          dataOut.write(data);
          // The packet's size reports the buffer's readable byte count, and serialize copies the
          // whole buffer into whatever output the context supplies.
          context.sendToRemote(new LazyPacket() {
            @Override
            public int size() {
              return dataOut.getSizeForRead();
            }

            @Override
            public void serialize(DataOut _o) {
              _o.write(dataOut);
            }
          });
        }

        @Override
        public void toServer(UUID forUid, short backId, byte[] data) {
          DataInOut dataOut = new DataInOut();
          dataOut.writeByte((byte) 0x4);
          {
            String[] argsNames = new String[]{
                "forUid",
                "backId",
                "data",
            };
            Object[] argsValues = new Object[]{
                forUid,
                backId,
                data,
            };
            context.invokeRemoteMethodAfter("toServer", null, argsNames, argsValues);
          }
          // Fields are written in the exact order that case 0x4 in makeLocal reads them.
          FastMeta.META_UUID.serialize(context, forUid, dataOut);
          dataOut.writeShort(backId);
          SerializerPackNumber.INSTANCE.put(dataOut, data.length);
          dataOut.write(data);
          context.sendToRemote(new LazyPacket() {
            @Override
            public int size() {
              return dataOut.getSizeForRead();
            }

            @Override
            public void serialize(DataOut _o) {
              _o.write(dataOut);
            }
          });
        }

        @Override
        public void fromServer(short backId, byte[] data) {
          DataInOut dataOut = new DataInOut();
          dataOut.writeByte((byte) 0x5);
          {
            String[] argsNames = new String[]{
                "backId",
                "data",
            };
            Object[] argsValues = new Object[]{
                backId,
                data,
            };
            context.invokeRemoteMethodAfter("fromServer", null, argsNames, argsValues);
          }
          dataOut.writeShort(backId);
          SerializerPackNumber.INSTANCE.put(dataOut, data.length);
          dataOut.write(data);
          context.sendToRemote(new LazyPacket() {
            @Override
            public int size() {
              return dataOut.getSizeForRead();
            }

            @Override
            public void serialize(DataOut _o) {
              _o.write(dataOut);
            }
          });
        }

        @Override
        public void setReceiveWindow(long startsInMs, long durationMs) {
          DataInOut dataOut = new DataInOut();
          dataOut.writeByte((byte) 0x6);
          {
            String[] argsNames = new String[]{
                "startsInMs",
                "durationMs",
            };
            Object[] argsValues = new Object[]{
                startsInMs,
                durationMs,
            };
            context.invokeRemoteMethodAfter("setReceiveWindow", null, argsNames, argsValues);
          }
          // Written as two fixed-width longs, matching the two readLong calls in case 0x6.
          dataOut.writeLong(startsInMs);
          dataOut.writeLong(durationMs);
          context.sendToRemote(new LazyPacket() {
            @Override
            public int size() {
              return dataOut.getSizeForRead();
            }

            @Override
            public void serialize(DataOut _o) {
              _o.write(dataOut);
            }
          });
        }

        @Override
        public void sentUid() {
          DataInOut dataOut = new DataInOut();
          dataOut.writeByte((byte) 0x7);
          {
            String[] argsNames = new String[]{
            };
            Object[] argsValues = new Object[]{
            };
            context.invokeRemoteMethodAfter("sentUid", null, argsNames, argsValues);
          }
          // Only the command byte is sent; there are no fields to write.
          context.sendToRemote(new LazyPacket() {
            @Override
            public int size() {
              return dataOut.getSizeForRead();
            }

            @Override
            public void serialize(DataOut _o) {
              _o.write(dataOut);
            }
          });
        }

        @Override
        public void requestUid() {
          DataInOut dataOut = new DataInOut();
          dataOut.writeByte((byte) 0x8);
          {
            String[] argsNames = new String[]{
            };
            Object[] argsValues = new Object[]{
            };
            context.invokeRemoteMethodAfter("requestUid", null, argsNames, argsValues);
          }
          context.sendToRemote(new LazyPacket() {
            @Override
            public int size() {
              return dataOut.getSizeForRead();
            }

            @Override
            public void serialize(DataOut _o) {
              _o.write(dataOut);
            }
          });
        }
      };
    }

    @Override
    public boolean isValidCommand(int commandId) {
      // Lists exactly the IDs that makeLocal dispatches, so a new command needs a case here as
      // well.
      switch (commandId) {
        case 0x3:
        case 0x4:
        case 0x5:
        case 0x6:
        case 0x7:
        case 0x8:
          return true;
        default:
          return false;
      }
    }
  };

  /**
   * Positional form that an implementation provides; makeLocal reaches it only through the
   * arguments overload below.
   */
  void sendMessage(byte[] data);

  /**
   * makeLocal calls this overload. By default it unpacks the arguments object, and an
   * implementation may override it to work with the object directly.
   */
  default void sendMessage(PeerAuthorizedApiSendMessageArguments arguments) {
    sendMessage(arguments.getData());
  }

  void toServer(UUID forUid, short backId, byte[] data);

  default void toServer(PeerAuthorizedApiToServerArguments arguments) {
    toServer(arguments.getForUid(), arguments.getBackId(), arguments.getData());
  }

  void fromServer(short backId, byte[] data);

  default void fromServer(PeerAuthorizedApiFromServerArguments arguments) {
    fromServer(arguments.getBackId(), arguments.getData());
  }

  void setReceiveWindow(long startsInMs, long durationMs);

  default void setReceiveWindow(PeerAuthorizedApiSetReceiveWindowArguments arguments) {
    setReceiveWindow(arguments.getStartsInMs(), arguments.getDurationMs());
  }

  /**
   * sentUid and requestUid take no data; their arguments overloads ignore the empty arguments
   * object.
   */
  void sentUid();

  default void sentUid(PeerAuthorizedApiSentUidArguments arguments) {
    sentUid();
  }

  void requestUid();

  default void requestUid(PeerAuthorizedApiRequestUidArguments arguments) {
    requestUid();
  }
}
