/*
 * Carries two UUIDs, an owner and a group id, and converts them to and from a binary stream.
 * META_BODY writes owner and then groupId, and its deserialize reads them back in that same order,
 * so swapping either pair of calls would silently exchange the two ids on the receiving side. META
 * wraps META_BODY and adds a second layer of error translation, so that a decode failure surfaces
 * as a SecurityConnectionDropException. Instances are immutable value objects compared and hashed
 * on both ids.
 */
package io.aether.api.clientserverapi;

import io.aether.net.fastMeta.FastMeta;
import io.aether.net.fastMeta.FastMetaType;
import io.aether.net.fastMeta.MetaContext;
import io.aether.net.fastMeta.SecurityConnectionDropException;
import io.aether.utils.AString;
import io.aether.utils.ToString;
import io.aether.utils.dataio.DataIn;
import io.aether.utils.dataio.DataOut;

public class ClientApiSafeSendNewAccessGroupIdArguments implements ToString {
    // META_BODY
    public static final FastMetaType<ClientApiSafeSendNewAccessGroupIdArguments> META_BODY = new FastMetaType<ClientApiSafeSendNewAccessGroupIdArguments>() {
        @Override
        public void serialize(MetaContext serializeContext, ClientApiSafeSendNewAccessGroupIdArguments obj, DataOut out) {
            FastMeta.META_UUID.serialize(serializeContext, obj.owner, out);
            FastMeta.META_UUID.serialize(serializeContext, obj.groupId, out);
        }

        @Override
        public ClientApiSafeSendNewAccessGroupIdArguments deserialize(MetaContext serializeContext, DataIn in) {
            try {
                java.util.UUID owner = FastMeta.META_UUID.deserialize(serializeContext, in);
                java.util.UUID groupId = FastMeta.META_UUID.deserialize(serializeContext, in);
                return new ClientApiSafeSendNewAccessGroupIdArguments(owner, groupId);
            } catch (Exception e) {
                // Any exception thrown while reading either UUID or building the instance becomes
                // a connection-drop exception that keeps the cause's message after the prefix
                // "Body error: ".
                throw new SecurityConnectionDropException("Body error: " + e.getMessage());
            }
        }
    };

    // META
    public static final FastMetaType<ClientApiSafeSendNewAccessGroupIdArguments> META = new FastMetaType<ClientApiSafeSendNewAccessGroupIdArguments>() {
        @Override
        public void serialize(MetaContext serializeContext, ClientApiSafeSendNewAccessGroupIdArguments obj, DataOut out) {
            // Serialization adds nothing around the body and has no error translation, so a
            // failure while writing propagates unchanged to the caller.
            ClientApiSafeSendNewAccessGroupIdArguments.META_BODY.serialize(serializeContext, obj, out);
        }

        @Override
        public ClientApiSafeSendNewAccessGroupIdArguments deserialize(MetaContext serializeContext, DataIn in) {
            try {
                return ClientApiSafeSendNewAccessGroupIdArguments.META_BODY.deserialize(serializeContext, in);
            } catch (SecurityConnectionDropException se) {
                throw se;
            } catch (Exception e) {
                throw new SecurityConnectionDropException("Hierarchy error: " + e.getMessage());
            }
        }
    };


    // fields and constructors
    protected final java.util.UUID owner;
    protected final java.util.UUID groupId;

    /**
     * There are no null checks, so either id may be null; equals and hashCode cope with that
     * through Objects.equals and Objects.hash.
     */
    public ClientApiSafeSendNewAccessGroupIdArguments(java.util.UUID owner, java.util.UUID groupId) {
        this.owner = owner;
        this.groupId = groupId;
    }

    // getters and utility functions

    public java.util.UUID getOwner() {
        return this.owner;
    }

    public java.util.UUID getGroupId() {
        return this.groupId;
    }


    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || !(o instanceof ClientApiSafeSendNewAccessGroupIdArguments)) return false;
        ClientApiSafeSendNewAccessGroupIdArguments that = (ClientApiSafeSendNewAccessGroupIdArguments) o;
        // Two instances are equal only when both owner and groupId match, with null matching null.
        return java.util.Objects.equals(owner, that.owner) &&
                java.util.Objects.equals(groupId, that.groupId);
    }

    @Override
    public int hashCode() {
        return java.util.Objects.hash(owner, groupId);
    }

    @Override
    public String toString() {
        // Delegates to toString2 from the ToString interface instead of building the text here.
        return toString2();
    }

    @Override
    public AString toAString(AString sb) {
        sb.add("ClientApiSafeSendNewAccessGroupIdArguments(");
        sb.add("owner:");
        // The text takes the form ClientApiSafeSendNewAccessGroupIdArguments(owner:...,
        // groupId:...), with each UUID rendered by AString.add.
        sb.add(owner).add(", ");
        sb.add("groupId:");
        sb.add(groupId);
        sb.add(')');
        return sb;
    }
}
