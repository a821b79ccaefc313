/*
 * Holds two values of independent types in final fields, built by the constructor or of and read
 * through val1 and val2.
 */
package io.aether.utils.tuples;

public class Tuple2<A, B> {
    private final A val1;
    private final B val2;

    public Tuple2(A val1, B val2) {
        this.val1 = val1;
        this.val2 = val2;
    }

    public static <A, B> Tuple2<A, B> of(A val1, B val2) {
        return new Tuple2<>(val1, val2);
    }

    public A val1() {
        return val1;
    }

    public B val2() {
        return val2;
    }
}
