package io.aether.utils.tuples;

import java.util.Objects;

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

    @Override
    public boolean equals(Object o) {
        return o instanceof Tuple2<?, ?> t && Objects.equals(val1, t.val1) && Objects.equals(val2, t.val2);
    }

    @Override
    public int hashCode() {
        return Objects.hash(val1, val2);
    }

    @Override
    public String toString() {
        return "(" + val1 + ", " + val2 + ")";
    }
}
