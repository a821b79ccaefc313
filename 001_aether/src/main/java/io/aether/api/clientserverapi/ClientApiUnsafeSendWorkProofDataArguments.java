/*
 * Carries a parent UUID and a WorkProofDTO. It writes the UUID through FastMeta.META_UUID and then
 * the DTO through WorkProofDTO.META, and it reads them back in the same order. META_BODY turns any
 * read failure into a SecurityConnectionDropException marked "Body error". META forwards to
 * META_BODY and wraps anything else as "Hierarchy error". The constructor requires a non-null dto
 * but stores parent as given.
 */
package io.aether.api.clientserverapi;

import io.aether.api.common.WorkProofDTO;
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

public class ClientApiUnsafeSendWorkProofDataArguments implements ToString {
    public static final FastMetaType<ClientApiUnsafeSendWorkProofDataArguments> META_BODY=new FastMetaType<>() {
        @Override
        public void serialize(MetaContext metaContext, ClientApiUnsafeSendWorkProofDataArguments obj, DataOut out) {
            // The UUID comes before the DTO. deserialize depends on this order to split the two
            // values correctly.
            FastMeta.META_UUID.serialize(metaContext,obj.parent,out);
            WorkProofDTO.META.serialize(metaContext,obj.dto,out);
        }

        @Override
        public ClientApiUnsafeSendWorkProofDataArguments deserialize(MetaContext metaContext, DataIn in) {
            try {
                // The values must be read in the same order serialize wrote them: the UUID first,
                // then the DTO.
                UUID parent = FastMeta.META_UUID.deserialize(metaContext,in);
                WorkProofDTO dto = WorkProofDTO.META.deserialize(metaContext,in);
                return new ClientApiUnsafeSendWorkProofDataArguments(parent,dto);
            } catch (Exception e) {
                // Failures from either nested type, or from the constructor's null check, end up
                // here and are reported as "Body error".
                throw new SecurityConnectionDropException("Body error: " + e.getMessage());
            }
        }
    };
    public static final FastMetaType<ClientApiUnsafeSendWorkProofDataArguments> META=new FastMetaType<>() {
        @Override
        public void serialize(MetaContext metaContext, ClientApiUnsafeSendWorkProofDataArguments obj, DataOut out) {
            ClientApiUnsafeSendWorkProofDataArguments.META_BODY.serialize(metaContext, obj, out);
        }

        @Override
        public ClientApiUnsafeSendWorkProofDataArguments deserialize(MetaContext metaContext, DataIn in) {
            try {
                return ClientApiUnsafeSendWorkProofDataArguments.META_BODY.deserialize(metaContext, in);
            } catch (SecurityConnectionDropException se) {
                // Keeps a body-level SecurityConnectionDropException unchanged, so the caller sees
                // the more specific message.
                throw se;
            } catch (Exception e) {
                throw new SecurityConnectionDropException("Hierarchy error: " + e.getMessage());
            }
        }
    };
    protected final UUID parent;
    protected final WorkProofDTO dto;

    /**
     * Only dto is checked for null. A null parent is stored, and equals and hashCode handle it
     * through Objects.equals and Objects.hash.
     */
    public ClientApiUnsafeSendWorkProofDataArguments(UUID parent, WorkProofDTO dto) {
        if(dto==null) {
            throw new NullPointerException("Field 'dto' cannot be null.");
        }
        this.parent=parent;
        this.dto=dto;
    }

    public UUID getParent() {
        return this.parent;
    }

    public WorkProofDTO getDto() {
        return this.dto;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || !(o instanceof ClientApiUnsafeSendWorkProofDataArguments)) return false;
        ClientApiUnsafeSendWorkProofDataArguments that = (ClientApiUnsafeSendWorkProofDataArguments) o;
        // Two instances are equal when both parent and dto match. A null parent equals only
        // another null parent.
        return Objects.equals(parent, that.parent) &&
               Objects.equals(dto, that.dto);
    }

    @Override
    public int hashCode() {
        // The hash combines the same two fields used by equals, and it accepts a null parent.
        return Objects.hash(parent,dto);
    }

    @Override
    public String toString() {
        return this.toString2();
    }

    @Override
    public AString toAString(AString sb) {
        sb.add("ClientApiUnsafeSendWorkProofDataArguments(");
        sb.add("parent:");
        sb.add(parent);sb.add(", ");
        sb.add("dto:");
        sb.add(dto);sb.add(')');
        return sb;
    }
}
