/*
 * Holds the three recovery arguments, a user ID plus an old and a new master key, in final fields,
 * and provides value equality, text output and binary codecs. The constructor rejects null keys
 * but accepts a null uid. META_BODY writes and reads uid, oldMasterKey and newMasterKey in that
 * order, the same layout that case 8 of ServerRegistrationApi.makeLocal decodes, and turns any
 * decoding failure into SecurityConnectionDropException. META is the entry point and delegates to
 * META_BODY.
 */
package io.aether.api.clientserverapi;

import io.aether.api.common.Key;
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

public class ServerRegistrationApiRecoveryArguments implements ToString {

    /**
     * uid is not null-checked, unlike the two keys. equals and hashCode go through Objects, so a
     * null uid is handled there.
     */
    protected final UUID uid;
    protected final Key oldMasterKey;
    protected final Key newMasterKey;

    public ServerRegistrationApiRecoveryArguments(UUID uid, Key oldMasterKey, Key newMasterKey) {
        if (oldMasterKey == null)
            throw new NullPointerException("Field 'oldMasterKey' cannot be null.");
        if (newMasterKey == null)
            throw new NullPointerException("Field 'newMasterKey' cannot be null.");
        this.uid = uid;
        this.oldMasterKey = oldMasterKey;
        this.newMasterKey = newMasterKey;
    }

    public UUID getUid() {
        return uid;
    }

    public Key getOldMasterKey() {
        return oldMasterKey;
    }

    public Key getNewMasterKey() {
        return newMasterKey;
    }

    public boolean equals(Object o) {
        if (this == o)
            return true;
        // Using instanceof rather than comparing classes means a subclass instance with equal
        // fields compares equal to this one.
        if (o == null || !(o instanceof ServerRegistrationApiRecoveryArguments))
            return false;
        ServerRegistrationApiRecoveryArguments that = (ServerRegistrationApiRecoveryArguments) o;
        return Objects.equals(uid, that.uid) && Objects.equals(oldMasterKey, that.oldMasterKey)
                && Objects.equals(newMasterKey, that.newMasterKey);
    }

    @Override
    public int hashCode() {
        // The hash is built from the same three fields that equals compares, so equal instances
        // always hash equally.
        return Objects.hash(uid, oldMasterKey, newMasterKey);
    }

    @Override
    public String toString() {
        return toString2();
    }

    @Override
    public AString toAString(AString sb) {
        // The output has the form ServerRegistrationApiRecoveryArguments(uid:...,
        // oldMasterKey:..., newMasterKey:...), with each value appended through AString.add.
        sb.add("ServerRegistrationApiRecoveryArguments(");
        sb.add("uid:");
        sb.add(uid);
        sb.add(", ");
        sb.add("oldMasterKey:");
        sb.add(oldMasterKey);
        sb.add(", ");
        sb.add("newMasterKey:");
        sb.add(newMasterKey);
        sb.add(')');
        return sb;
    }

    public static final FastMetaType<ServerRegistrationApiRecoveryArguments> META_BODY = new FastMetaType<ServerRegistrationApiRecoveryArguments>() {
        @Override
        public void serialize(MetaContext serializeContext, ServerRegistrationApiRecoveryArguments obj, DataOut out) {
            FastMeta.META_UUID.serialize(serializeContext, obj.uid, out);
            Key.META.serialize(serializeContext, obj.oldMasterKey, out);
            Key.META.serialize(serializeContext, obj.newMasterKey, out);
        }

        @Override
        public ServerRegistrationApiRecoveryArguments deserialize(MetaContext serializeContext, DataIn in) {
            try {
                UUID uid = FastMeta.META_UUID.deserialize(serializeContext, in);
                Key oldMasterKey = Key.META.deserialize(serializeContext, in);
                Key newMasterKey = Key.META.deserialize(serializeContext, in);
                // A null key reaching the constructor throws NullPointerException, which the catch
                // below converts. Callers therefore see only SecurityConnectionDropException, with
                // the message prefixed by "Body error:".
                return new ServerRegistrationApiRecoveryArguments(uid, oldMasterKey, newMasterKey);
            } catch (Exception e) {
                throw new SecurityConnectionDropException("Body error: " + e.getMessage());
            }
        }
    };

    public static final FastMetaType<ServerRegistrationApiRecoveryArguments> META = new FastMetaType<ServerRegistrationApiRecoveryArguments>() {
        @Override
        public void serialize(MetaContext serializeContext, ServerRegistrationApiRecoveryArguments obj, DataOut out) {
            META_BODY.serialize(serializeContext, obj, out);
        }

        @Override
        public ServerRegistrationApiRecoveryArguments deserialize(MetaContext serializeContext, DataIn in) {
            try {
                return META_BODY.deserialize(serializeContext, in);
            } catch (SecurityConnectionDropException se) {
                // Body errors that are already converted are rethrown unchanged, so their message
                // is not prefixed a second time.
                throw se;
            } catch (Exception e) {
                throw new SecurityConnectionDropException("Hierarchy error: " + e.getMessage());
            }
        }
    };

}
