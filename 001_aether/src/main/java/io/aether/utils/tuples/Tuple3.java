package io.aether.utils.tuples;

import java.util.Objects;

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

    @Override
    public boolean equals(Object o) {
        return o instanceof Tuple3<?, ?, ?> t && Objects.equals(val1, t.val1) && Objects.equals(val2, t.val2)
                && Objects.equals(val3, t.val3);
    }

    @Override
    public int hashCode() {
        return Objects.hash(val1, val2, val3);
    }

    @Override
    public String toString() {
        return "(" + val1 + ", " + val2 + ", " + val3 + ")";
    }
}
