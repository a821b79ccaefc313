/*
 * Holds three values of independent types in final fields. of lets the compiler infer the type
 * arguments, and val1 to val3 return the values.
 */
package io.aether.utils.tuples;

public class Tuple3<A, B, C> {
    private final A val1;
    private final B val2;
    private final C val3;

    public Tuple3(A val1, B val2, C val3) {
        this.val1 = val1;
        this.val2 = val2;
        this.val3 = val3;
    }

    public static <A, B, C> Tuple3<A, B, C> of(A val1, B val2, C val3) {
        return new Tuple3<>(val1, val2, val3);
    }

    public A val1() {
        return val1;
    }

    public B val2() {
        return val2;
    }

    public C val3() {
        return val3;
    }
}
