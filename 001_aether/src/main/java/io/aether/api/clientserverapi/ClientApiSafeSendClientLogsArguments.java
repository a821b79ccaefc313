/*
 * Bundles a UUID with an array of ClientLogEntry items and serializes it. META is the outward
 * codec and delegates to META_BODY, which emits the uid, a packed entry count, then every entry
 * through ClientLogEntry.META, and decodes them back in that order. Decoding exceptions become a
 * SecurityConnectionDropException, and equals and hashCode work on the uid and the entries.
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
import java.util.List;
import java.util.Objects;
import java.util.UUID;

public class ClientApiSafeSendClientLogsArguments implements ToString {
    public static final FastMetaType<ClientApiSafeSendClientLogsArguments> META_BODY = new FastMetaType<ClientApiSafeSendClientLogsArguments>() {
        @Override
        public void serialize(MetaContext context, ClientApiSafeSendClientLogsArguments obj, DataOut out) {
            FastMeta.META_UUID.serialize(context, obj.uid, out);
            // The reader needs the count before the entries; five log entries give the uid, 5,
            // then five encoded entries.
            SerializerPackNumber.INSTANCE.put(out, obj.logs.length);
            for (ClientLogEntry element : obj.logs) {
                ClientLogEntry.META.serialize(context, element, out);
            }
        }

        @Override
        public ClientApiSafeSendClientLogsArguments deserialize(MetaContext context, DataIn in) {
            try {
                UUID uid = FastMeta.META_UUID.deserialize(context, in);
                int arraySize = DeserializerPackNumber.INSTANCE.put(in).intValue();
                // A negative count aborts decoding at once; zero reads no entries and builds an
                // empty array.
                if (arraySize < 0) {
                    throw new IllegalArgumentException("Negative array size: " + arraySize);
                }
                // Sized by the entries actually decoded rather than by the announced count.
                List<ClientLogEntry> logsList = new ArrayList<>();
                for (int i = 0; i < arraySize; i++) {
                    logsList.add(ClientLogEntry.META.deserialize(context, in));
                }
                ClientLogEntry[] logs = logsList.toArray(new ClientLogEntry[0]);
                return new ClientApiSafeSendClientLogsArguments(uid, logs);
            } catch (Exception e) {
                throw (new SecurityConnectionDropException("Body error: " + e.getMessage()));
            }
        }

    };
    /**
     * Contributes no bytes itself, so its output matches META_BODY's exactly.
     */
    public static final FastMetaType<ClientApiSafeSendClientLogsArguments> META = new FastMetaType<ClientApiSafeSendClientLogsArguments>() {
        @Override
        public void serialize(MetaContext context, ClientApiSafeSendClientLogsArguments obj, DataOut out) {
            META_BODY.serialize(context, obj, out);
        }

        @Override
        public ClientApiSafeSendClientLogsArguments deserialize(MetaContext context, DataIn in) {
            try {
                return META_BODY.deserialize(context, in);
            } catch (SecurityConnectionDropException se) {
                throw se;
            } catch (Exception e) {
                throw (new SecurityConnectionDropException("Hierarchy error: " + e.getMessage()));
            }
        }

    };

    protected final UUID uid;
    /**
     * No copy is made: the same array flows in through the constructor and out through the getter,
     * so changes to it affect equality and hash.
     */
    protected final ClientLogEntry[] logs;

    /**
     * Rejects a null array; a null uid is accepted.
     */
    public ClientApiSafeSendClientLogsArguments(UUID uid, ClientLogEntry[] logs) {
        if (logs == null) {
            throw (new NullPointerException("Field 'logs' cannot be null."));
        }
        this.uid = uid;
        this.logs = logs;
    }

    public UUID getUid() {
        return this.uid;
    }

    public ClientLogEntry[] getLogs() {
        return this.logs;
    }

    /**
     * Each call scans the log entries in order to test membership.
     */
    public boolean logsContains(ClientLogEntry el) {
        return Arrays.asList(this.logs).contains(el);
    }

    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o != null && o instanceof ClientApiSafeSendClientLogsArguments) {
            ClientApiSafeSendClientLogsArguments that = (ClientApiSafeSendClientLogsArguments) o;
            // Entries are compared in order with ClientLogEntry.equals, so the same entries in
            // another order do not match.
            return Objects.equals(this.uid, that.uid) && Arrays.equals(this.logs, that.logs);
        } else {
            return false;
        }
    }

    public int hashCode() {
        return Objects.hash(this.uid, Arrays.hashCode(this.logs));
    }

    public String toString() {
        return toString2();
    }

    /**
     * Appends ClientApiSafeSendClientLogsArguments(uid:..., logs:...) to the builder and returns
     * it for further appends.
     */
    public AString toAString(AString sb) {
        sb.add("ClientApiSafeSendClientLogsArguments(");
        sb.add("uid:");
        sb.add(this.uid);
        sb.add(", ");
        sb.add("logs:");
        sb.add(this.logs);
        sb.add(')');
        return sb;
    }
}
