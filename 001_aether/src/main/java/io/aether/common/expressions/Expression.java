/*
 * Base of expression nodes. prepareForContext stores the shared Context before calling the
 * subclass hook prepareForContext0, so the hook can already read ctx. The transient fields hold
 * per-run data that Java serialization skips.
 */
package io.aether.common.expressions;

import io.aether.utils.CTypeI;

import java.lang.invoke.MethodHandle;
import java.lang.reflect.Method;
import java.util.Set;

public abstract class Expression {
    /**
     * Only the six primitive numeric types; char and boolean are excluded.
     */
    protected static final Set<Class<?>> NUMBER_TYPES = Set.of(byte.class, short.class, int.class, long.class, float.class, double.class);

    public transient Calculate calculate;
    public transient Class<?> typeRaw;
    public transient CTypeI<?> type;
    protected transient Context ctx;

    public void prepareForContext(Context ctx) {
        this.ctx = ctx;
        prepareForContext0();
    }

    protected abstract void prepareForContext0();

    public static class Context {
        public Method[] methods;
        public MethodHandle[] methodHandles;
        public CTypeI<?>[] variablesTypes;
        public Object[] variables;
    }
}
