/*
 * Carries an immutable record of an id, two UUIDs, an amount, a time, a boolean flag and a Status,
 * together with its FastMeta wire form. The serializer and deserializer in META_BODY handle the
 * fields in the same fixed order with no tags or lengths, so the two must be changed together. The
 * class has no hierarchy type id. META simply forwards to META_BODY and keeps
 * SecurityConnectionDropException as the only failure type on reads.
 */
package io.aether.api.common;

import io.aether.net.fastMeta.FastMeta;
import io.aether.net.fastMeta.FastMetaType;
import io.aether.net.fastMeta.MetaContext;
import io.aether.net.fastMeta.SecurityConnectionDropException;
import io.aether.utils.AString;
import io.aether.utils.ToString;
import io.aether.utils.dataio.DataIn;
import io.aether.utils.dataio.DataOut;

import java.util.Objects;
import java.util.UUID;

public class MoneyOperation implements ToString {

    /**
     * FastMeta serializer/deserializer definition
     */
    public static final FastMetaType<MoneyOperation> META_BODY = new FastMetaType<MoneyOperation>() {
        @Override
        public void serialize(MetaContext context, MoneyOperation obj, DataOut out) {
            // Wire order: id, from, to, amount, time, a single credit byte, then status. The
            // deserializer reads them back in exactly this order, and reordering either side
            // corrupts every later field.
            out.writeLong(obj.id);
            FastMeta.META_UUID.serialize(context, obj.from, out);
            FastMeta.META_UUID.serialize(context, obj.to, out);
            out.writeLong(obj.amount);
            out.writeLong(obj.time);
            // The flag becomes one byte: 1 for true, 0 for false.
            out.writeByte(obj.credit ? (byte)1 : (byte)0);
            Status.META.serialize(context, obj.status, out);
        }

        @Override
        public MoneyOperation deserialize(MetaContext context, DataIn in) {
            try {
                long id;
                id = in.readLong();

                UUID from;
                from = FastMeta.META_UUID.deserialize(context, in);

                UUID to;
                to = FastMeta.META_UUID.deserialize(context, in);

                long amount;
                amount = in.readLong();

                long time;
                time = in.readLong();

                boolean credit;
                // Any byte greater than zero reads as true, so the 1 written above round-trips,
                // and 0 reads as false.
                credit = in.readByte()>0;

                Status status;
                status = Status.META.deserialize(context, in);

                // If status came back null, the constructor's NullPointerException would be caught
                // below and reported as a Body error.
                return new MoneyOperation(id, from, to, amount, time, credit, status);
            } catch (Exception e) {
                // Every failure in the seven reads, including those from the UUID and Status
                // readers, is reported under the "Body error" prefix with the original message
                // appended.
                throw new SecurityConnectionDropException("Body error: " + e.getMessage());
            }
        }
    };

    /**
     * FastMeta serializer/deserializer definition
     */
    public static final FastMetaType<MoneyOperation> META = new FastMetaType<MoneyOperation>() {
        @Override
        public void serialize(MetaContext context, MoneyOperation obj, DataOut out) {
            META_BODY.serialize(context, obj, out);
        }

        @Override
        public MoneyOperation deserialize(MetaContext context, DataIn in) {
            try {
                return META_BODY.deserialize(context, in);
            } catch (SecurityConnectionDropException se) {
                // Body errors pass through untouched; only other exceptions get the "Hierarchy
                // error" prefix.
                throw se;
            } catch (Exception e) {
                throw new SecurityConnectionDropException("Hierarchy error: " + e.getMessage());
            }
        }
    };

    protected final long id;
    protected final UUID from;
    protected final UUID to;
    protected final long amount;
    protected final long time;
    protected final boolean credit;
    protected final Status status;

    public MoneyOperation(long id, UUID from, UUID to, long amount, long time, boolean credit, Status status) {
        // Only status is checked here; from and to are stored as given and may be null.
        if (status == null) throw new NullPointerException("Field 'status' cannot be null.");

        this.id = id;
        this.from = from;
        this.to = to;
        this.amount = amount;
        this.time = time;
        this.credit = credit;
        this.status = status;
    }

    public long getId() {
        return id;
    }

    public UUID getFrom() {
        return from;
    }

    public UUID getTo() {
        return to;
    }

    public long getAmount() {
        return amount;
    }

    public long getTime() {
        return time;
    }

    public boolean isCredit() {
        return credit;
    }

    public Status getStatus() {
        return status;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof MoneyOperation)) return false;
        MoneyOperation that = (MoneyOperation) o;
        // Every field takes part. The long and boolean values are boxed by Objects.equals and
        // compared by value.
        return Objects.equals(id, that.id)
                && Objects.equals(from, that.from)
                && Objects.equals(to, that.to)
                && Objects.equals(amount, that.amount)
                && Objects.equals(time, that.time)
                && Objects.equals(credit, that.credit)
                && Objects.equals(status, that.status);
    }

    @Override
    public int hashCode() {
        // Uses the same seven fields as equals, so equal operations always produce equal hashes.
        return Objects.hash(id, from, to, amount, time, credit, status);
    }

    @Override
    public String toString() {
        return toString2();
    }

    @Override
    public AString toAString(AString sb) {
        sb.add("MoneyOperation(");
        sb.add("id:").add(id);
        sb.add(", ");
        sb.add("from:").add(from);
        sb.add(", ");
        sb.add("to:").add(to);
        sb.add(", ");
        sb.add("amount:").add(amount);
        sb.add(", ");
        sb.add("time:").add(time);
        sb.add(", ");
        sb.add("credit:").add(credit);
        sb.add(", ");
        sb.add("status:").add(status);
        sb.add(')');
        return sb;
    }

}
