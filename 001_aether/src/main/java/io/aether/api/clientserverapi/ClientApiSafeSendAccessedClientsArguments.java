/*
 * Pairs one client UUID with an array of other client UUIDs and moves them across the wire.
 * META_BODY writes uid, a packed count and each UUID in turn through FastMeta.META_UUID, and it
 * reads them back in that order. META calls META_BODY and makes sure any read failure ends as
 * SecurityConnectionDropException. The constructor rejects a null clients array but accepts a null
 * uid.
 */
package io.aether.api.clientserverapi;

import io.aether.net.fastMeta.DeserializerPackNumber;
import io.aether.net.fastMeta.FastMeta;
import io.aether.net.fastMeta.FastMetaType;
import io.aether.net.fastMeta.MetaContext;
import io.aether.net.fastMeta.SecurityConnectionDropException;
import io.aether.net.fastMeta.SerializerPackNumber;
import io.aether.utils.AString;
import io.aether.utils.ToString;
import io.aether.utils.dataio.DataIn;
import io.aether.utils.dataio.DataOut;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Objects;
import java.util.UUID;

public class ClientApiSafeSendAccessedClientsArguments implements ToString {

  public static final FastMetaType<ClientApiSafeSendAccessedClientsArguments> META_BODY =
      new FastMetaType<ClientApiSafeSendAccessedClientsArguments>() {

        @Override
        public void serialize(
            MetaContext context, ClientApiSafeSendAccessedClientsArguments obj, DataOut out) {
          // uid is written before the count, and deserialize reads it back first; changing this
          // order on one side breaks the other.
          FastMeta.META_UUID.serialize(context, obj.uid, out);
          // The length tells the reader how many UUIDs follow; an empty array writes the count 0
          // and nothing after it.
          SerializerPackNumber.INSTANCE.put(out, obj.clients.length);
          for (var element : obj.clients) {
            FastMeta.META_UUID.serialize(context, element, out);
          }
        }

        @Override
        public ClientApiSafeSendAccessedClientsArguments deserialize(MetaContext context, DataIn in) {
          try {
            UUID uid = FastMeta.META_UUID.deserialize(context, in);
            // Reading stops with an error on a negative count. Otherwise, for example, a count of
            // 4 consumes four UUIDs after uid.
            int arraySize = DeserializerPackNumber.INSTANCE.put(in).intValue();
            if (arraySize < 0) {
              throw new IllegalArgumentException("Negative array size: " + arraySize);
            }
            // UUIDs are appended as they are decoded and then turned into the array handed to the
            // constructor.
            var clientsList = new ArrayList<UUID>();
            for (int i = 0; i < arraySize; i++) {
              clientsList.add(FastMeta.META_UUID.deserialize(context, in));
            }
            var clients = clientsList.toArray(new UUID[0]);
            return new ClientApiSafeSendAccessedClientsArguments(uid, clients);
          } catch (Exception e) {
            throw new SecurityConnectionDropException("Body error: " + e.getMessage());
          }
        }
      };

  public static final FastMetaType<ClientApiSafeSendAccessedClientsArguments> META =
      new FastMetaType<ClientApiSafeSendAccessedClientsArguments>() {

        @Override
        public void serialize(
            MetaContext context, ClientApiSafeSendAccessedClientsArguments obj, DataOut out) {
          META_BODY.serialize(context, obj, out);
        }

        @Override
        public ClientApiSafeSendAccessedClientsArguments deserialize(MetaContext context, DataIn in) {
          try {
            return META_BODY.deserialize(context, in);
          } catch (SecurityConnectionDropException se) {
            throw se;
          } catch (Exception e) {
            throw new SecurityConnectionDropException("Hierarchy error: " + e.getMessage());
          }
        }
      };

  /**
   * May be null, since only clients is checked in the constructor.
   */
  protected final UUID uid;
  /**
   * Never null after construction, and stored by reference rather than copied, so caller edits to
   * the array are visible here.
   */
  protected final UUID[] clients;
  public ClientApiSafeSendAccessedClientsArguments(UUID uid, UUID[] clients) {
    if (clients == null) {
      throw new NullPointerException("Field 'clients' cannot be null.");
    }
    this.uid = uid;
    this.clients = clients;
  }

  public UUID getUid() {
    return uid;
  }
  public UUID[] getClients() {
    return clients;
  }
  /**
   * Scans the array on each call, so each check is linear in the array length.
   */
  public boolean clientsContains(UUID el) { return Arrays.asList(clients).contains(el);}

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || !(o instanceof ClientApiSafeSendAccessedClientsArguments)) return false;
    ClientApiSafeSendAccessedClientsArguments that =
        (ClientApiSafeSendAccessedClientsArguments) o;
    // Equal only when uid matches (null-safe) and both arrays hold equal UUIDs in the same order.
    return Objects.equals(uid, that.uid) && Arrays.equals(clients, that.clients);
  }
  @Override
  public int hashCode() {
    // Uses the array's content hash, not its identity hash, to stay consistent with equals.
    return Objects.hash(uid, Arrays.hashCode(clients));
  }

  @Override
  public String toString() {
    return toString2();
  }
  @Override
  public AString toAString(AString sb) {
    // Renders as ClientApiSafeSendAccessedClientsArguments(uid:..., clients:...).
    sb.add("ClientApiSafeSendAccessedClientsArguments(");
    sb.add("uid:");
    sb.add(uid);
    sb.add(", ");
    sb.add("clients:");
    sb.add(clients);
    sb.add(')');
    return sb;
  }
}
