/*
 * Tests the expression engine against an in-memory AResultSet. Invoke, Variable and literal nodes
 * are prepared against a Context that lists the callable methods by index and the types of the
 * variables. They are then evaluated through their calculate objects. The static methods at the
 * top are the callable targets, context and invoke build the pieces, and ListResultSet applies
 * filter, order and limit over a list. The tests cover filtering, ordering, a call with a literal
 * array, and the errors for a wrong argument count or variable type.
 */
package io.aether.common.expressions;

import io.aether.common.AResultSet;
import io.aether.net.fastMeta.AetherException;
import io.aether.utils.CTypeI;
import io.aether.utils.futures.ARFuture;
import org.junit.jupiter.api.Test;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

class ExpressionTest {
    /**
     * Returns 1 for odd and 0 for even. The first test uses it as a filter and expects only odd
     * rows, so calcBoolean takes 1 as true.
     */
    public static int odd(int x) {
        return x & 1;
    }

    public static int negate(int x) {
        return -x;
    }

    public static long sum(int[] a) {
        long s = 0;
        for (int v : a) s += v;
        return s;
    }

    public static boolean even(int x) {
        return (x & 1) == 0;
    }

    /** Context over the three static methods above and one int variable. */
    static Expression.Context context(CTypeI<?> varType) throws Exception {
        Expression.Context ctx = new Expression.Context();
        ctx.methods = new Method[]{
                ExpressionTest.class.getMethod("odd", int.class),
                ExpressionTest.class.getMethod("negate", int.class),
                ExpressionTest.class.getMethod("sum", int[].class)};
        // Handles are made index for index with methods, since an Invoke's cmdId picks the same
        // slot in both arrays.
        ctx.methodHandles = new MethodHandle[ctx.methods.length];
        for (int i = 0; i < ctx.methods.length; i++) {
            ctx.methodHandles[i] = MethodHandles.lookup().unreflect(ctx.methods[i]);
        }
        ctx.variablesTypes = new CTypeI<?>[]{varType};
        // A single slot, which ListResultSet overwrites with each row before evaluating.
        ctx.variables = new Object[1];
        return ctx;
    }

    static Invoke invoke(int cmdId, Expression... args) {
        Invoke i = new Invoke();
        // cmdId is the index into ctx.methods, narrowed to a byte.
        i.cmdId = (byte) cmdId;
        i.arguments = List.of(args);
        return i;
    }

    /** A result set over rows in memory: each row becomes variable 0 while the expressions compute. */
    static final class ListResultSet implements AResultSet<Integer> {
        final List<Integer> rows;
        final Expression.Context ctx;
        int limit = Integer.MAX_VALUE;
        Expression filter;
        Expression order;

        ListResultSet(List<Integer> rows, Expression.Context ctx) {
            this.rows = rows;
            this.ctx = ctx;
        }

        /**
         * Arguments are prepared depth first, before the node itself, so an Invoke is prepared
         * only after all of its arguments.
         */
        private Expression prepare(Expression e) {
            if (e instanceof Invoke) {
                for (Expression a : ((Invoke) e).arguments) prepare(a);
            }
            e.prepareForContext(ctx);
            return e;
        }

        /**
         * The row is written into the shared variable slot, so the returned calculation must be
         * read before on is called again.
         */
        private Calculate on(Expression e, Integer row) {
            ctx.variables[0] = row;
            return e.calculate;
        }

        @Override
        public void limit(int limit) {
            this.limit = limit;
        }

        @Override
        public ARFuture<List<Integer>> selectAll() {
            List<Integer> r = new ArrayList<>();
            for (Integer row : rows) {
                if (filter == null || on(filter, row).calcBoolean()) r.add(row);
            }
            // The order key is recomputed for every comparison, and each time variable 0 is
            // rewritten just before the read.
            if (order != null) r.sort(Comparator.comparingLong(row -> on(order, row).calcLong()));
            // The limit applies after filter and order. subList returns a view of r, not a copy.
            return ARFuture.of(r.subList(0, Math.min(limit, r.size())));
        }

        @Override
        public void filter(Expression expression) {
            filter = prepare(expression);
        }

        @Override
        public void order(Expression expression) {
            order = prepare(expression);
        }
    }

    @Test
    void resultSetFilteredAndOrderedByExpressions() throws Exception {
        AResultSet<Integer> rs = new ListResultSet(List.of(4, 7, 1, 9, 2, 3), context(CTypeI.of(int.class)));
        rs.filter(invoke(0, new Variable(0)));
        rs.order(invoke(1, new Variable(0)));
        rs.limit(3);
        // The odd filter keeps 7, 1, 9 and 3. Ordering by negate sorts on -7, -1, -9 and -3
        // ascending, giving 9, 7, 3, 1, and limit 3 drops the 1.
        assertEquals(List.of(9, 7, 3), rs.select().getNow());
    }

    @Test
    void invokeCallsMethodWithLiteralArray() throws Exception {
        Expression.Context ctx = context(CTypeI.of(int.class));
        LiteralArrayInt32 lit = new LiteralArrayInt32();
        lit.value = new int[]{1, 2, 3, 4};
        lit.prepareForContext(ctx);
        Invoke sum = invoke(2, lit);
        sum.prepareForContext(ctx);
        // 1+2+3+4 is 10. sum returns long, and calcDouble gives the same value as 10.0.
        assertEquals(10L, sum.calculate.calc());
        assertEquals(10.0, sum.calculate.calcDouble());
        // calcInt of an int array literal gives its length, here 4.
        assertEquals(4, lit.calculate.calcInt());
    }

    @Test
    void badArgumentCountAndBadVariableTypeFail() throws Exception {
        Expression.Context ctx = context(CTypeI.of(String.class));
        // negate needs one argument, so an Invoke with none fails already when prepared.
        assertThrows(AetherException.class, () -> invoke(1).prepareForContext(ctx));
        Variable v = new Variable(0);
        v.prepareForContext(ctx);
        ctx.variables[0] = "s";
        assertEquals("s", v.calculate.calc());
        // The variable is declared as String, so calc returns it unchanged but calcInt refuses it.
        assertThrows(AetherException.class, () -> v.calculate.calcInt());
    }

    @Test
    void invokeOfBooleanMethodFilters() throws Exception {
        Expression.Context ctx = context(CTypeI.of(int.class));
        // Index 0 now points at a method that returns boolean, so the filter gets a real boolean
        // instead of an int.
        ctx.methods[0] = ExpressionTest.class.getMethod("even", int.class);
        ctx.methodHandles[0] = MethodHandles.lookup().unreflect(ctx.methods[0]);
        AResultSet<Integer> rs = new ListResultSet(List.of(4, 7, 1, 2), ctx);
        rs.filter(invoke(0, new Variable(0)));
        // even keeps 4 and 2 in input order, since no order expression is set.
        assertEquals(List.of(4, 2), rs.select().getNow());
    }
}
