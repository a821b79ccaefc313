/*
 * Carries seventeen one-way calls between a local implementation and a remote peer, each tagged
 * with a command byte from 48 to 64. On receipt, META.makeLocal reads command bytes from a DataIn
 * and decodes each call's arguments. It wraps them in an arguments object and calls the matching
 * method on the context's local API between before and after hooks. On send, the proxy built by
 * META.makeRemote writes the command byte and encoded arguments into a fresh buffer and passes it
 * to the MetaContext as a lazily sized packet. The encoder and decoder for a given ID must agree
 * on byte order and layout, so both must change together.
 */
package io.aether.api.clientserverapi;

import io.aether.api.common.CloudConfig;
import io.aether.net.fastMeta.FastMeta;
import io.aether.net.fastMeta.FastMetaApi;
import io.aether.net.fastMeta.LazyPacket;
import io.aether.net.fastMeta.MetaContext;
import io.aether.net.fastMeta.SecurityConnectionDropException;
import io.aether.utils.dataio.DataIn;
import io.aether.utils.dataio.DataInOut;
import io.aether.utils.dataio.DataOut;

import java.util.Date;
import java.util.UUID;

/**
 * Every call appears twice: an abstract form taking plain values, and a default overload taking an
 * arguments object that unpacks it and forwards to the plain form. makeLocal invokes the overload,
 * so an implementation only has to supply the plain forms. It can still override an overload to
 * see the whole arguments object.
 */
public interface ServerApiByUidClient {
     /**
      * A single shared codec instance holds no fields of its own. All per-connection state, such
      * as the local API, the hooks and the outgoing channel, is read from the MetaContext passed
      * to each method.
      */
     public static final FastMetaApi<ServerApiByUidClient, ServerApiByUidClientRemote> META = new FastMetaApi<ServerApiByUidClient, ServerApiByUidClientRemote>() {
          // Decodes and dispatches every command in dataIn in order, so one input buffer may hold
          // several calls back to back. Each case must consume exactly the bytes its sender wrote;
          // otherwise the next readByte lands inside a payload and is read as a command ID.
          @Override
          public void makeLocal(MetaContext serializeContext, DataIn dataIn) {
                // The context's local API must implement this interface, or the cast throws
                // ClassCastException before any byte is read.
                ServerApiByUidClient localApi = (ServerApiByUidClient) serializeContext.getLocalApi();
                 // The loop ends when no bytes remain, so an empty input dispatches nothing and
                 // returns normally.
                 while (dataIn.isReadable()) {
                              // The ID is read as a signed byte, and all IDs used here, 48 through
                              // 64, lie in the positive range.
                              byte commandId = dataIn.readByte();
                                   switch (commandId) {
                         // Command 48 carries a single long written by sendBalance, read back
                         // unchanged; for example, a sent balance of 250 arrives as 250.
                         case 48: {
                                ServerApiByUidClientSendBalanceArguments arguments;
                                    long balance = dataIn.readLong();
                                arguments = new ServerApiByUidClientSendBalanceArguments(balance);
                                      // The names and values arrays are parallel and follow the
                                      // parameter order, so index i of one describes index i of
                                      // the other for the hooks.
                                      String[] argsNames = new String[] {"balance"};
                                        Object[] argsValues = new Object[] {balance};
                                      // The before hook runs before the local method and the after
                                      // hook after it, with null as the result because every call
                                      // is void. If the local method throws, the exception leaves
                                      // makeLocal and the after hook is not reached.
                                      serializeContext.invokeLocalMethodBefore("sendBalance", argsNames, argsValues);
                                  localApi.sendBalance(arguments);
                                  serializeContext.invokeLocalMethodAfter("sendBalance", null, argsNames, argsValues);
                                 break;
                            }
                        // Command 49 has no payload; the ID byte alone is the whole call, so the
                        // hooks get empty arrays.
                        case 49: {
                                ServerApiByUidClientSendSetParentAckArguments arguments;
                                arguments = new ServerApiByUidClientSendSetParentAckArguments();
                              String[] argsNames = new String[] {};
                              Object[] argsValues = new Object[] {};
                              serializeContext.invokeLocalMethodBefore("sendSetParentAck", argsNames, argsValues);
                                localApi.sendSetParentAck(arguments);
                                  serializeContext.invokeLocalMethodAfter("sendSetParentAck", null, argsNames, argsValues);
                                 break;
                                }
                        // Command 50 is another payload-free call; nothing is read after the ID
                        // byte.
                        case 50: {
                                ServerApiByUidClientSendBlockAckArguments arguments;
                                arguments = new ServerApiByUidClientSendBlockAckArguments();
                                String[] argsNames = new String[] {};
                              Object[] argsValues = new Object[] {};
                              serializeContext.invokeLocalMethodBefore("sendBlockAck", argsNames, argsValues);
                                  localApi.sendBlockAck(arguments);
                              serializeContext.invokeLocalMethodAfter("sendBlockAck", null, argsNames, argsValues);
                                 break;
                                }
                        case 51: {
                                ServerApiByUidClientSendCloudPositionArguments arguments;
                                    // The config is decoded by CloudConfig's own codec from the
                                    // same stream, which must consume exactly what
                                    // CloudConfig.META.serialize wrote in sendCloudPosition.
                                    CloudConfig config = CloudConfig.META.deserialize(serializeContext, dataIn);
                                    arguments = new ServerApiByUidClientSendCloudPositionArguments(config);
                                String[] argsNames = new String[] {"config"};
                                Object[] argsValues = new Object[] {config};
                                serializeContext.invokeLocalMethodBefore("sendCloudPosition", argsNames, argsValues);
                                  localApi.sendCloudPosition(arguments);
                            serializeContext.invokeLocalMethodAfter("sendCloudPosition", null, argsNames, argsValues);
                                 break;
                                }
                        case 52: {
                                ServerApiByUidClientSendParentArguments arguments;
                                    // The UUID is read with the shared FastMeta UUID codec,
                                    // mirroring the write in the remote sendParent.
                                    UUID uid = FastMeta.META_UUID.deserialize(serializeContext, dataIn);
                                    arguments = new ServerApiByUidClientSendParentArguments(uid);
                                String[] argsNames = new String[] {"uid"};
                                Object[] argsValues = new Object[] {uid};
                                serializeContext.invokeLocalMethodBefore("sendParent", argsNames, argsValues);
                                    localApi.sendParent(arguments);
                                  serializeContext.invokeLocalMethodAfter("sendParent", null, argsNames, argsValues);
                                 break;
                                }
                        case 53: {
                                ServerApiByUidClientSendBeneficiaryArguments arguments;
                                    // Command 53 uses the same UUID layout as 52; only the ID byte
                                    // and the target method differ.
                                    UUID uid = FastMeta.META_UUID.deserialize(serializeContext, dataIn);
                                    arguments = new ServerApiByUidClientSendBeneficiaryArguments(uid);
                                String[] argsNames = new String[] {"uid"};
                                Object[] argsValues = new Object[] {uid};
                                serializeContext.invokeLocalMethodBefore("sendBeneficiary", argsNames, argsValues);
                                  localApi.sendBeneficiary(arguments);
                                      serializeContext.invokeLocalMethodAfter("sendBeneficiary", null, argsNames, argsValues);
                                 break;
                                }
                        // Command 54 carries no payload.
                        case 54: {
                                ServerApiByUidClientSendSetBeneficiaryAckArguments arguments;
                                    arguments = new ServerApiByUidClientSendSetBeneficiaryAckArguments();
                                String[] argsNames = new String[] {};
                                Object[] argsValues = new Object[] {};
                                serializeContext.invokeLocalMethodBefore("sendSetBeneficiaryAck", argsNames, argsValues);
                                  localApi.sendSetBeneficiaryAck(arguments);
                                      serializeContext.invokeLocalMethodAfter("sendSetBeneficiaryAck", null, argsNames, argsValues);
                                  break;
                                }
                        case 55: {
                                ServerApiByUidClientSendBlockTimeArguments arguments;
                                    // The payload is a long holding milliseconds since the epoch,
                                    // as produced by Date.getTime on the sending side; for
                                    // example, a value of 1500 becomes a Date 1.5 seconds after
                                    // the epoch.
                                    Date time = new Date(dataIn.readLong());
                                    arguments = new ServerApiByUidClientSendBlockTimeArguments(time);
                                String[] argsNames = new String[] {"time"};
                                Object[] argsValues = new Object[] {time};
                                serializeContext.invokeLocalMethodBefore("sendBlockTime", argsNames, argsValues);
                                  localApi.sendBlockTime(arguments);
                            serializeContext.invokeLocalMethodAfter("sendBlockTime", null, argsNames, argsValues);
                                 break;
                                }
                        // Command 56 carries no payload.
                        case 56: {
                                ServerApiByUidClientSendUnblockAckArguments arguments;
                                    arguments = new ServerApiByUidClientSendUnblockAckArguments();
                                String[] argsNames = new String[] {};
                                Object[] argsValues = new Object[] {};
                                serializeContext.invokeLocalMethodBefore("sendUnblockAck", argsNames, argsValues);
                                localApi.sendUnblockAck(arguments);
                            serializeContext.invokeLocalMethodAfter("sendUnblockAck", null, argsNames, argsValues);
                            break;
                                }
                        case 57: {
                                ServerApiByUidClientSendCreateTimeArguments arguments;
                                // Same millisecond encoding as command 55, decoded into a new Date
                                // object.
                                Date time = new Date(dataIn.readLong());
                                arguments = new ServerApiByUidClientSendCreateTimeArguments(time);
                                    String[] argsNames = new String[] {"time"};
                                Object[] argsValues = new Object[] {time};
                                serializeContext.invokeLocalMethodBefore("sendCreateTime", argsNames, argsValues);
                                        localApi.sendCreateTime(arguments);
                                    serializeContext.invokeLocalMethodAfter("sendCreateTime", null, argsNames, argsValues);
                                     break;
                                }
                        case 58: {
                                ServerApiByUidClientSendOnlineTimeArguments arguments;
                                       // Command 58 also decodes its time from a millisecond long.
                                       Date time = new Date(dataIn.readLong());
                                       arguments = new ServerApiByUidClientSendOnlineTimeArguments(time);
                                   String[] argsNames = new String[] {"time"};
                                   Object[] argsValues = new Object[] {time};
                                   serializeContext.invokeLocalMethodBefore("sendOnlineTime", argsNames, argsValues);
                                       localApi.sendOnlineTime(arguments);
                                       serializeContext.invokeLocalMethodAfter("sendOnlineTime", null, argsNames, argsValues);
                                 break;
                                 }
                        case 59: {
                                 ServerApiByUidClientSendAddAccessGroupResultArguments arguments;
                                 // The payload is a UUID followed by one flag byte, read in that
                                 // order.
                                 UUID groupId = FastMeta.META_UUID.deserialize(serializeContext, dataIn);
                                       // Any positive byte reads as true. The sender writes 1 or
                                       // 0, so 1 gives true and 0 gives false, and a negative byte
                                       // such as -1 would also read as false.
                                       boolean ok = dataIn.readByte() > 0;
                                       arguments = new ServerApiByUidClientSendAddAccessGroupResultArguments(groupId, ok);
                            String[] argsNames = new String[] {"groupId", "ok"};
                            Object[] argsValues = new Object[] {groupId, ok};
                            serializeContext.invokeLocalMethodBefore("sendAddAccessGroupResult", argsNames, argsValues);
                                  localApi.sendAddAccessGroupResult(arguments);
                                  serializeContext.invokeLocalMethodAfter("sendAddAccessGroupResult", null, argsNames, argsValues);
                                break;
                                 }
                          case 60: {
                                  ServerApiByUidClientSendRemoveAccessGroupResultArguments arguments;
                                 UUID groupId = FastMeta.META_UUID.deserialize(serializeContext, dataIn);
                                      // The layout is the same as command 59: a UUID, then one
                                      // flag byte where only a positive value means true.
                                      boolean ok = dataIn.readByte() > 0;
                                       arguments = new ServerApiByUidClientSendRemoveAccessGroupResultArguments(groupId, ok);
                                      String[] argsNames = new String[] {"groupId", "ok"};
                                    Object[] argsValues = new Object[] {groupId, ok};
                                    serializeContext.invokeLocalMethodBefore("sendRemoveAccessGroupResult", argsNames, argsValues);
                                    localApi.sendRemoveAccessGroupResult(arguments);
                                       serializeContext.invokeLocalMethodAfter("sendRemoveAccessGroupResult", null, argsNames, argsValues);
                                     break;
                                }
                         // Commands 61 through 64 all carry no payload and differ only in the
                         // method they reach.
                         case 61: {
                                 ServerApiByUidClientSendSetMsgQueueLimitAckArguments arguments;
                                     arguments = new ServerApiByUidClientSendSetMsgQueueLimitAckArguments();
                                   String[] argsNames = new String[] {};
                                    Object[] argsValues = new Object[] {};
                                    serializeContext.invokeLocalMethodBefore("sendSetMsgQueueLimitAck", argsNames, argsValues);
                                localApi.sendSetMsgQueueLimitAck(arguments);
                                      serializeContext.invokeLocalMethodAfter("sendSetMsgQueueLimitAck", null, argsNames, argsValues);
                                    break;
                                 }
                        case 62: {
                                 ServerApiByUidClientSendSetMsgTimeLimitAckArguments arguments;
                                    arguments = new ServerApiByUidClientSendSetMsgTimeLimitAckArguments();
                                   String[] argsNames = new String[] {};
                                   Object[] argsValues = new Object[] {};
                                  serializeContext.invokeLocalMethodBefore("sendSetMsgTimeLimitAck", argsNames, argsValues);
                                       localApi.sendSetMsgTimeLimitAck(arguments);
                                  serializeContext.invokeLocalMethodAfter("sendSetMsgTimeLimitAck", null, argsNames, argsValues);
                                       break;
                                 }
                               case 63: {
                                      ServerApiByUidClientSendAddServersToCloudAckArguments arguments;
                                     arguments = new ServerApiByUidClientSendAddServersToCloudAckArguments();
                                       String[] argsNames = new String[] {};
                                    Object[] argsValues = new Object[] {};
                                    serializeContext.invokeLocalMethodBefore("sendAddServersToCloudAck", argsNames, argsValues);
                                     localApi.sendAddServersToCloudAck(arguments);
                                    serializeContext.invokeLocalMethodAfter("sendAddServersToCloudAck", null, argsNames, argsValues);
                                     break;
                                 }
                           case 64: {
                                     ServerApiByUidClientSendRemoveServersFromCloudAckArguments arguments;
                                  arguments = new ServerApiByUidClientSendRemoveServersFromCloudAckArguments();
                                     String[] argsNames = new String[] {};
                                     Object[] argsValues = new Object[] {};
                                   serializeContext.invokeLocalMethodBefore("sendRemoveServersFromCloudAck", argsNames, argsValues);
                                    localApi.sendRemoveServersFromCloudAck(arguments);
                                    serializeContext.invokeLocalMethodAfter("sendRemoveServersFromCloudAck", null, argsNames, argsValues);
                                 break;
                            }
                            // An ID outside 48 to 64 throws, so no further bytes of this input are
                            // read and the remaining commands are not dispatched.
                            default: throw new SecurityConnectionDropException("Unknown command ID: "+commandId);
                          }
                         // After each command the context is asked whether a different API should
                         // take over. A non-null result means the bytes still in dataIn belong to
                         // that API, not to this one.
                         FastMetaApi<?, ?> switchedMeta = serializeContext.applyLocalApiSwitch();
                           if (switchedMeta != null) {
                                   // The remaining bytes are handed over only if some are left;
                                   // with nothing left, control simply returns.
                                   if (dataIn.isReadable())
                                          switchedMeta.makeLocal(serializeContext, dataIn);
                         // Returning here stops this loop from reading bytes that the switched API
                         // owns, even when no bytes were left to hand over.
                         return;
                               }
                        }
        }

        // Builds a proxy bound to metaContext in which each call encodes itself into its own
        // buffer and sends it at once. Nothing is batched, so one call becomes one packet holding
        // one command.
        @Override
         public ServerApiByUidClientRemote makeRemote(MetaContext metaContext) {
                return new ServerApiByUidClientRemote() {
                       // Returns the context captured when the proxy was built, so callers can
                       // reach the same channel the proxy sends through.
                       @Override
                        public MetaContext getFastMetaContext() {
                              return metaContext;
                        }

                      @Override
                      public void sendBalance(long balance) {
                                  // A new buffer per call keeps each packet limited to its own
                                  // command byte and payload.
                                  DataInOut dataOut = new DataInOut();
                                  dataOut.writeByte(48);
                               String[] argsNames = new String[] {"balance"};
                                Object[] argsValues = new Object[] {balance};
                              // The remote hook runs after the ID byte is written but before the
                              // arguments are encoded and before the packet is sent. It receives
                              // the values themselves, not their encoded bytes.
                              metaContext.invokeRemoteMethodAfter("sendBalance", null, argsNames, argsValues);
                             // The balance is written after the hook, so the hook cannot see it in
                             // the buffer.
                             dataOut.writeLong(balance);
                      // The packet is lazy: size and content are both taken from dataOut when the
                      // context asks. Nothing is written to dataOut after this point, so the two
                      // stay consistent.
                      metaContext.sendToRemote(new LazyPacket() {
                                @Override
                                       public int size() {
                                               // Reports the number of bytes still readable in the
                                               // call's buffer, which is the ID byte plus the
                                               // encoded arguments.
                                               return dataOut.getSizeForRead();
                                      }

                                  @Override
                                       public void serialize(DataOut _o) {
                                                // Copies the whole buffer, command byte included,
                                                // into the output the context provides.
                                                _o.write(dataOut);
                                  }
                            });
                   }

                   @Override
                   public void sendSetParentAck() {
                       DataInOut dataOut = new DataInOut();
                                   dataOut.writeByte(49);
                            String[] argsNames = new String[] {};
                               Object[] argsValues = new Object[] {};
                                metaContext.invokeRemoteMethodAfter("sendSetParentAck", null, argsNames, argsValues);
                                     metaContext.sendToRemote(new LazyPacket() {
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
                          public void sendBlockAck() {
                                    DataInOut dataOut = new DataInOut();
                                dataOut.writeByte(50);
                               String[] argsNames = new String[] {};
                                    Object[] argsValues = new Object[] {};
                                 metaContext.invokeRemoteMethodAfter("sendBlockAck", null, argsNames, argsValues);
                                    metaContext.sendToRemote(new LazyPacket() {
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
                                 public void sendCloudPosition(CloudConfig config) {
                                        DataInOut dataOut = new DataInOut();
                                dataOut.writeByte(51);
                                 String[] argsNames = new String[] {"config"};
                                    Object[] argsValues = new Object[] {config};
                                metaContext.invokeRemoteMethodAfter("sendCloudPosition", null, argsNames, argsValues);
                                   // The config goes to CloudConfig.META after the hook runs, so
                                   // whatever that codec needs, such as a non-null value, it needs
                                   // here too.
                                   CloudConfig.META.serialize(metaContext, config, dataOut);
                               metaContext.sendToRemote(new LazyPacket() {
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
                               public void sendParent(UUID uid) {
                                       DataInOut dataOut = new DataInOut();
                               dataOut.writeByte(52);
                               String[] argsNames = new String[] {"uid"};
                            Object[] argsValues = new Object[] {uid};
                               metaContext.invokeRemoteMethodAfter("sendParent", null, argsNames, argsValues);
                             FastMeta.META_UUID.serialize(metaContext, uid, dataOut);
                          metaContext.sendToRemote(new LazyPacket() {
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
                                  public void sendBeneficiary(UUID uid) {
                                        DataInOut dataOut = new DataInOut();
                                         dataOut.writeByte(53);
                                   String[] argsNames = new String[] {"uid"};
                                      Object[] argsValues = new Object[] {uid};
                                   metaContext.invokeRemoteMethodAfter("sendBeneficiary", null, argsNames, argsValues);
                                      FastMeta.META_UUID.serialize(metaContext, uid, dataOut);
                                metaContext.sendToRemote(new LazyPacket() {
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
                                       public void sendSetBeneficiaryAck() {
                                       DataInOut dataOut = new DataInOut();
                                       dataOut.writeByte(54);
                                    String[] argsNames = new String[] {};
                                  Object[] argsValues = new Object[] {};
                               metaContext.invokeRemoteMethodAfter("sendSetBeneficiaryAck", null, argsNames, argsValues);
                                      metaContext.sendToRemote(new LazyPacket() {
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
                             public void sendBlockTime(Date time) {
                                   DataInOut dataOut = new DataInOut();
                               dataOut.writeByte(55);
                          String[] argsNames = new String[] {"time"};
                            Object[] argsValues = new Object[] {time};
                              metaContext.invokeRemoteMethodAfter("sendBlockTime", null, argsNames, argsValues);
                                    // A null time throws NullPointerException here, after the
                                    // remote hook has already run and before any packet is sent.
                                    dataOut.writeLong(time.getTime());
                                 metaContext.sendToRemote(new LazyPacket() {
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
                            public void sendUnblockAck() {
                                    DataInOut dataOut = new DataInOut();
                            dataOut.writeByte(56);
                           String[] argsNames = new String[] {};
                              Object[] argsValues = new Object[] {};
                                metaContext.invokeRemoteMethodAfter("sendUnblockAck", null, argsNames, argsValues);
                               metaContext.sendToRemote(new LazyPacket() {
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
                                   public void sendCreateTime(Date time) {
                                   DataInOut dataOut = new DataInOut();
                                        dataOut.writeByte(57);
                                String[] argsNames = new String[] {"time"};
                           Object[] argsValues = new Object[] {time};
                              metaContext.invokeRemoteMethodAfter("sendCreateTime", null, argsNames, argsValues);
                             dataOut.writeLong(time.getTime());
                       metaContext.sendToRemote(new LazyPacket() {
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
                      public void sendOnlineTime(Date time) {
                                       DataInOut dataOut = new DataInOut();
                                    dataOut.writeByte(58);
                                     String[] argsNames = new String[] {"time"};
                               Object[] argsValues = new Object[] {time};
                                   metaContext.invokeRemoteMethodAfter("sendOnlineTime", null, argsNames, argsValues);
                                       dataOut.writeLong(time.getTime());
                                    metaContext.sendToRemote(new LazyPacket() {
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
                       public void sendAddAccessGroupResult(UUID groupId, boolean ok) {
                             DataInOut dataOut = new DataInOut();
                               dataOut.writeByte(59);
                             String[] argsNames = new String[] {"groupId", "ok"};
                              Object[] argsValues = new Object[] {groupId, ok};
                        metaContext.invokeRemoteMethodAfter("sendAddAccessGroupResult", null, argsNames, argsValues);
                       FastMeta.META_UUID.serialize(metaContext, groupId, dataOut);
                           // The flag is written as 1 for true and 0 for false, which the receiver
                           // maps back through its greater-than-zero test.
                           dataOut.writeByte(ok ? 1 : 0);
                          metaContext.sendToRemote(new LazyPacket() {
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
                    public void sendRemoveAccessGroupResult(UUID groupId, boolean ok) {
                                DataInOut dataOut = new DataInOut();
                            dataOut.writeByte(60);
                            String[] argsNames = new String[] {"groupId", "ok"};
                            Object[] argsValues = new Object[] {groupId, ok};
                             metaContext.invokeRemoteMethodAfter("sendRemoveAccessGroupResult", null, argsNames, argsValues);
                            FastMeta.META_UUID.serialize(metaContext, groupId, dataOut);
                           dataOut.writeByte(ok ? 1 : 0);
                         metaContext.sendToRemote(new LazyPacket() {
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
                         public void sendSetMsgQueueLimitAck() {
                               DataInOut dataOut = new DataInOut();
                         dataOut.writeByte(61);
                               String[] argsNames = new String[] {};
                             Object[] argsValues = new Object[] {};
                            metaContext.invokeRemoteMethodAfter("sendSetMsgQueueLimitAck", null, argsNames, argsValues);
                           metaContext.sendToRemote(new LazyPacket() {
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
                     public void sendSetMsgTimeLimitAck() {
                               DataInOut dataOut = new DataInOut();
                                 dataOut.writeByte(62);
                         String[] argsNames = new String[] {};
                            Object[] argsValues = new Object[] {};
                              metaContext.invokeRemoteMethodAfter("sendSetMsgTimeLimitAck", null, argsNames, argsValues);
                            metaContext.sendToRemote(new LazyPacket() {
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
                       public void sendAddServersToCloudAck() {
                               DataInOut dataOut = new DataInOut();
                                      dataOut.writeByte(63);
                              String[] argsNames = new String[] {};
                                Object[] argsValues = new Object[] {};
                             metaContext.invokeRemoteMethodAfter("sendAddServersToCloudAck", null, argsNames, argsValues);
                           metaContext.sendToRemote(new LazyPacket() {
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
                               public void sendRemoveServersFromCloudAck() {
                                DataInOut dataOut = new DataInOut();
                                       dataOut.writeByte(64);
                           String[] argsNames = new String[] {};
                                Object[] argsValues = new Object[] {};
                                  metaContext.invokeRemoteMethodAfter("sendRemoveServersFromCloudAck", null, argsNames, argsValues);
                                    metaContext.sendToRemote(new LazyPacket() {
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

                 // Accepts exactly the IDs the makeLocal switch handles, 48 through 64. Adding a
                 // command means updating this list, the switch and the proxy together.
                 @Override
                  public boolean isValidCommand(int commandId) {
                          switch (commandId) {
                          case 48:
                         case 49:
                            case 50:
                         case 51:
                             case 52:
                           case 53:
                            case 54:
                           case 55:
                              case 56:
                          case 57:
                             case 58:
                          case 59:
                            case 60:
                                case 61:
                             case 62:
                           case 63:
                              case 64:
                                   return true;
                     // Any other value, including IDs that belong to other APIs, is rejected.
                     default:
                         return false;
               }
          }
        };

     /**
      * The plain forms are what an implementation supplies and what the remote proxy implements
      * directly.
      */
     void sendBalance(long balance);
        /**
         * Reached from case 48 of makeLocal; it unpacks the balance and forwards to the plain
         * form.
         */
        default void sendBalance(ServerApiByUidClientSendBalanceArguments arguments) {
              sendBalance(arguments.getBalance());
       }

     /**
      * This call and the other no-argument calls still have an arguments overload, so every
      * command dispatches through the same pattern.
      */
     void sendSetParentAck();
             default void sendSetParentAck(ServerApiByUidClientSendSetParentAckArguments arguments) {
         sendSetParentAck();
        }

        void sendBlockAck();
        default void sendBlockAck(ServerApiByUidClientSendBlockAckArguments arguments) {
                 sendBlockAck();
       }

     /**
      * makeLocal passes whatever CloudConfig.META decoded, with no extra checks at this layer.
      */
     void sendCloudPosition(CloudConfig config);
                default void sendCloudPosition(ServerApiByUidClientSendCloudPositionArguments arguments) {
               sendCloudPosition(arguments.getConfig());
      }

        void sendParent(UUID uid);
            default void sendParent(ServerApiByUidClientSendParentArguments arguments) {
             sendParent(arguments.getUid());
      }

         void sendBeneficiary(UUID uid);
               default void sendBeneficiary(ServerApiByUidClientSendBeneficiaryArguments arguments) {
        sendBeneficiary(arguments.getUid());
       }

        void sendSetBeneficiaryAck();
              default void sendSetBeneficiaryAck(ServerApiByUidClientSendSetBeneficiaryAckArguments arguments) {
               sendSetBeneficiaryAck();
              }

         /**
          * On receipt the time is a new Date built from the transmitted milliseconds, not the
          * sender's object.
          */
         void sendBlockTime(Date time);
        default void sendBlockTime(ServerApiByUidClientSendBlockTimeArguments arguments) {
             sendBlockTime(arguments.getTime());
         }

     void sendUnblockAck();
          default void sendUnblockAck(ServerApiByUidClientSendUnblockAckArguments arguments) {
               sendUnblockAck();
          }

          void sendCreateTime(Date time);
           default void sendCreateTime(ServerApiByUidClientSendCreateTimeArguments arguments) {
        sendCreateTime(arguments.getTime());
      }

     void sendOnlineTime(Date time);
          default void sendOnlineTime(ServerApiByUidClientSendOnlineTimeArguments arguments) {
                sendOnlineTime(arguments.getTime());
       }

          /**
           * The boolean reaches this method from the receiver's test that the flag byte is greater
           * than zero.
           */
          void sendAddAccessGroupResult(UUID groupId, boolean ok);
               /**
                * Unpacks the group ID and the flag, taken from isOk, in the same order as the
                * plain form's parameters.
                */
               default void sendAddAccessGroupResult(ServerApiByUidClientSendAddAccessGroupResultArguments arguments) {
                sendAddAccessGroupResult(arguments.getGroupId(), arguments.isOk());
           }

        void sendRemoveAccessGroupResult(UUID groupId, boolean ok);
         default void sendRemoveAccessGroupResult(ServerApiByUidClientSendRemoveAccessGroupResultArguments arguments) {
                 sendRemoveAccessGroupResult(arguments.getGroupId(), arguments.isOk());
         }

          void sendSetMsgQueueLimitAck();
                default void sendSetMsgQueueLimitAck(ServerApiByUidClientSendSetMsgQueueLimitAckArguments arguments) {
            sendSetMsgQueueLimitAck();
          }

          void sendSetMsgTimeLimitAck();
            default void sendSetMsgTimeLimitAck(ServerApiByUidClientSendSetMsgTimeLimitAckArguments arguments) {
                   sendSetMsgTimeLimitAck();
            }

           void sendAddServersToCloudAck();
            default void sendAddServersToCloudAck(ServerApiByUidClientSendAddServersToCloudAckArguments arguments) {
               sendAddServersToCloudAck();
            }

     /**
      * The last call in the set; its overload forwards with no arguments.
      */
     void sendRemoveServersFromCloudAck();
           default void sendRemoveServersFromCloudAck(ServerApiByUidClientSendRemoveServersFromCloudAckArguments arguments) {
            sendRemoveServersFromCloudAck();
          }
}
