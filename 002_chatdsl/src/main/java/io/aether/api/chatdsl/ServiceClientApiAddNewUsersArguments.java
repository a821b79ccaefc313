/*
 * Wraps the users array of the addNewUsers call as a single value with its own binary form: a
 * packed count followed by each user encoded by UserDescriptor.META. This is the body that follows
 * command byte 3 in ServiceClientApi. META_BODY does the encoding; META forwards to it and
 * converts any other read failure into a SecurityConnectionDropException. Equality and hashing
 * compare the array element by element.
 */
package io.aether.api.chatdsl;

import io.aether.net.fastMeta.DeserializerPackNumber;
import io.aether.net.fastMeta.FastMetaType;
import io.aether.net.fastMeta.MetaContext;
import io.aether.net.fastMeta.SecurityConnectionDropException;
import io.aether.net.fastMeta.SerializerPackNumber;
import io.aether.utils.AString;
import io.aether.utils.ToString;
import io.aether.utils.dataio.DataIn;
import io.aether.utils.dataio.DataOut;

import java.util.Arrays;
import java.util.Objects;

public class ServiceClientApiAddNewUsersArguments implements ToString {

    public static final FastMetaType<ServiceClientApiAddNewUsersArguments> META_BODY = new FastMetaType<>() {

        @Override
        public void serialize(MetaContext serializeContext, ServiceClientApiAddNewUsersArguments obj, DataOut out) {
            // An empty array writes only the count 0, and reading that back yields an empty array
            // rather than null.
            SerializerPackNumber.INSTANCE.put(out, obj.users.length);
            for (UserDescriptor path : obj.users) {
                UserDescriptor.META.serialize(serializeContext, path, out);
            }
        }

        @Override
        public ServiceClientApiAddNewUsersArguments deserialize(MetaContext serializeContext, DataIn in) {
            try {
                final int arraySize = DeserializerPackNumber.INSTANCE.put(in).intValue();
                // A count above the remaining byte count is rejected before allocating, as in the
                // other readers in this package.
                if (arraySize < 0 || arraySize > in.getSizeForRead()) {
                    throw new SecurityConnectionDropException("Invalid array size: " + arraySize);
                }
                final UserDescriptor[] users = new UserDescriptor[arraySize];
                for (int i = 0; i < arraySize; ++i) {
                    users[i] = UserDescriptor.META.deserialize(serializeContext, in);
                }
                return new ServiceClientApiAddNewUsersArguments(users);
            } catch (Exception e) {
                throw new SecurityConnectionDropException("Body error: " + e.getMessage());
            }
        }
    };

    public static final FastMetaType<ServiceClientApiAddNewUsersArguments> META = new FastMetaType<>() {

        @Override
        public void serialize(MetaContext serializeContext, ServiceClientApiAddNewUsersArguments obj, DataOut out) {
            META_BODY.serialize(serializeContext, obj, out);
        }

        @Override
        public ServiceClientApiAddNewUsersArguments deserialize(MetaContext serializeContext, DataIn in) {
            try {
                return META_BODY.deserialize(serializeContext, in);
            } catch (SecurityConnectionDropException se) {
                throw se;
            } catch (Exception e) {
                throw new SecurityConnectionDropException("Hierarchy error: " + e.getMessage());
            }
        }
    };

    protected final UserDescriptor[] users;

    public ServiceClientApiAddNewUsersArguments(UserDescriptor[] users) {
        // Null is refused at construction, so serialize can read users.length without a null
        // check.
        if (users == null) throw new NullPointerException("Field 'users' cannot be null.");
        this.users = users;
    }

    /**
     * Returns the stored array itself, so a caller writing into it changes this object and its
     * hash code.
     */
    public UserDescriptor[] getUsers() {
        return users;
    }

    public boolean usersContains(UserDescriptor el) {
        // The array is scanned on every call, so each check walks the whole array.
        return Arrays.asList(users).contains(el);
    }

    @Override
    public boolean equals(final Object o) {
        if (this == o) return true;
        if (o == null || !(o instanceof ServiceClientApiAddNewUsersArguments)) return false;
        ServiceClientApiAddNewUsersArguments that = (ServiceClientApiAddNewUsersArguments) o;
        return Arrays.equals(users, that.users);
    }

    @Override
    public int hashCode() {
        // Objects.hash over the single array hash gives 31 plus Arrays.hashCode(users). An empty
        // array hashes to 1, so the result is 32.
        return Objects.hash(Arrays.hashCode(users));
    }

    @Override
    public String toString() {
        return toString2();
    }

    public AString toAString(AString sb) {
        sb.add("ServiceClientApiAddNewUsersArguments(");
        sb.add("users:");
        sb.add(this.users);
        sb.add(')');
        return sb;
    }
}
